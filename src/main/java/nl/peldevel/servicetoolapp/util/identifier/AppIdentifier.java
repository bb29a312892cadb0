package nl.peldevel.servicetoolapp.util.identifier;

/**
 * Gives the token that identifies this installation to the content server.
 */
public interface AppIdentifier {
    String getAppIdentifierToken();
}
