package nl.peldevel.servicetoolapp.business.controller.ble;

/**
 * The steps of a Bluetooth gateway connection that BleConnectionController reports. Each carries
 * the id of the text that SelectBluetoothDeviceFragment shows for it.
 */
public enum ProgressEvent {
    INITIALIZING("11539"),
    BONDING_REQUIRED("11540"),
    BONDED("11541"),
    BONDING_FAILED("11542"),
    UNLOCKING("11543"),
    DONE("11544"),
    ERROR("11545");

    private final String m_languageCode;

    ProgressEvent(String languageCode) {
        m_languageCode = languageCode;
    }

    public String getLanguageCode() {
        return m_languageCode;
    }
}
