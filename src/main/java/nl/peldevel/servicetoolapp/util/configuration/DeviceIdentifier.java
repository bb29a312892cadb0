/*
 * Picks the DeviceInformation entry that best matches a discovered device by passing the
 * configured entries through a chain of filters. Protocol, manufacturer number and boiler code
 * must match exactly. Four rounds follow: exact dU with exact parameter number, exact dU with no
 * parameter, dU "x" with exact parameter, then dU "x" with no parameter. Each round ends with a dF
 * match, exact or else "x". The first entry of the first round that is not empty is returned, and
 * if all four are empty a placeholder entry is built.
 */
package nl.peldevel.servicetoolapp.util.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

public class DeviceIdentifier {

    /**
     * Chooses which field the two filter helpers compare.
     */
    enum DeviceParam {
        PROTOCOL,
        MANUFACTURER_NUMBER,
        BOILERCODE,
        PARAMETER_NUMBER,
        DU,
        DF,
    }

    public DeviceInformation getDeviceInformation(Integer protocolNr, DiscoveryDevice discoveryDevice, Map<String, Object> devicesConfiguration) {
        List<DeviceInformation> deviceInformationList = new ArrayList<>();
        // The list follows the map's key iteration order, which decides which entry wins when
        // several match.
        for (String key : devicesConfiguration.keySet()) {
            deviceInformationList.add((DeviceInformation) devicesConfiguration.get(key));
        }

        List<DeviceInformation> foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.PROTOCOL, protocolNr, deviceInformationList);
        foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.MANUFACTURER_NUMBER, discoveryDevice.getManufacturerNumber(), foundDeviceInformationList);
        foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.BOILERCODE, discoveryDevice.getBoilerCode(), foundDeviceInformationList);
        // Snapshot after the exact-match filters; the "x" dU rounds restart from here. Keeping
        // references is fine because each filter builds a new list.
        List<DeviceInformation> foundVersions = (foundDeviceInformationList);
        // dU is compared as a string, so discovered dU 2 only matches an entry whose dU equals
        // "2".
        foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.DU, discoveryDevice.getDuNumber().toString(), foundDeviceInformationList);
        List<DeviceInformation> foundDuVersions = foundDeviceInformationList;
        // A null discovered parameter number matches nothing here, which leads to the no-parameter
        // round.
        foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.PARAMETER_NUMBER, discoveryDevice.getParameterNumber(), foundDeviceInformationList);
        foundDeviceInformationList = getDevicesWithDfOrNoDf(discoveryDevice.getDfNumber().toString(), foundDeviceInformationList);
        if (!foundDeviceInformationList.isEmpty()) {
            return foundDeviceInformationList.get(0);
        }

        // Second round: same dU, but only entries that declare no parameter number and so act as
        // generic for any parameter.
        foundDeviceInformationList = getDevicesWithNoDeviceParam(DeviceParam.PARAMETER_NUMBER, foundDuVersions);
        foundDeviceInformationList = getDevicesWithDfOrNoDf(discoveryDevice.getDfNumber().toString(), foundDeviceInformationList);
        if (!foundDeviceInformationList.isEmpty()) {
            return foundDeviceInformationList.get(0);
        }

        // Third and fourth rounds repeat the first two with entries whose dU is the "x" wildcard.
        foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.DU, "x", foundVersions);
        List<DeviceInformation> foundAnyDuVersions = foundDeviceInformationList;
        foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.PARAMETER_NUMBER, discoveryDevice.getParameterNumber(), foundDeviceInformationList);
        foundDeviceInformationList = getDevicesWithDfOrNoDf(discoveryDevice.getDfNumber().toString(), foundDeviceInformationList);
        if (!foundDeviceInformationList.isEmpty()) {
            return foundDeviceInformationList.get(0);
        }

        foundDeviceInformationList = getDevicesWithNoDeviceParam(DeviceParam.PARAMETER_NUMBER, foundAnyDuVersions);
        foundDeviceInformationList = getDevicesWithDfOrNoDf(discoveryDevice.getDfNumber().toString(), foundDeviceInformationList);
        if (!foundDeviceInformationList.isEmpty()) {
            return foundDeviceInformationList.get(0);
        }

        // Only name, language flag and image are set on this placeholder. Callers receive it
        // instead of null when nothing matches.
        DeviceInformation unknownDeviceInfo = new DeviceInformation();
        unknownDeviceInfo.setDeviceName("1638");
        unknownDeviceInfo.setDeviceNameInLanguage(true);
        unknownDeviceInfo.setDeviceImageName("BoilerImages/unknownDevice.png");

        return unknownDeviceInfo;
    }

    /**
     * Exact dF wins over "x". With discovered dF 4 and entries "4" and "x", only "4" is kept;
     * without a "4", the "x" entries are kept.
     */
    private List<DeviceInformation> getDevicesWithDfOrNoDf(String foundDf, List<DeviceInformation> deviceInformationList) {
        List<DeviceInformation> foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.DF, foundDf, deviceInformationList);
        if (foundDeviceInformationList.isEmpty()) {
            foundDeviceInformationList = getDevicesWithDeviceParam(DeviceParam.DF, "x", deviceInformationList);
        }
        return foundDeviceInformationList;
    }

    /**
     * Each entry's field is compared with paramValue.equals. A null paramValue throws, except for
     * PARAMETER_NUMBER, which checks for null and keeps nothing.
     */
    private List<DeviceInformation> getDevicesWithDeviceParam(DeviceParam deviceParam, Object paramValue, List<DeviceInformation> deviceInformationList) {
        List<DeviceInformation> foundDevices = new ArrayList<>();
        for (DeviceInformation deviceInformation : deviceInformationList) {
            switch (deviceParam) {
                case PROTOCOL:
                    if (paramValue.equals(deviceInformation.getProtocolNumber())) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case MANUFACTURER_NUMBER:
                    if (paramValue.equals(deviceInformation.getManufacturerNumber())) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case BOILERCODE:
                    if (paramValue.equals(deviceInformation.getBoilerCode())) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case DU:
                    if (paramValue.equals(deviceInformation.getdU())) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case PARAMETER_NUMBER:
                    if (paramValue != null && paramValue.equals(deviceInformation.getParameterNumber())) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case DF:
                    if (paramValue.equals(deviceInformation.getdF())) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
            }
        }
        return foundDevices;
    }

    /**
     * Keeps the entries where the chosen field is absent. For PARAMETER_NUMBER, both null and -1
     * count as absent, the same rule that gives the "x" suffix in ConfigurationProvider.
     */
    private List<DeviceInformation> getDevicesWithNoDeviceParam(DeviceParam deviceParam, List<DeviceInformation> deviceInformationList) {
        List<DeviceInformation> foundDevices = new ArrayList<>();
        for (DeviceInformation deviceInformation : deviceInformationList) {
            switch (deviceParam) {
                case PROTOCOL:
                    if (deviceInformation.getProtocolNumber() == null) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case MANUFACTURER_NUMBER:
                    if (deviceInformation.getManufacturerNumber() == null) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case BOILERCODE:
                    if (deviceInformation.getBoilerCode() == null) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case DU:
                    if (deviceInformation.getdU() == null) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case PARAMETER_NUMBER:
                    if (deviceInformation.getParameterNumber() == null || deviceInformation.getParameterNumber() == -1) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
                case DF:
                    if (deviceInformation.getdF() == null) {
                        foundDevices.add(deviceInformation);
                    }
                    break;
            }
        }
        return foundDevices;
    }
}
