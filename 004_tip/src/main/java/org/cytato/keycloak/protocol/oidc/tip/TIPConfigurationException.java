/*
 * Checked exception that loadFromYAML(String) throws when the configuration file cannot be opened
 * or parsed, with the path in its message and the underlying failure as its cause; each
 * constructor passes its arguments straight to Exception.
 */
package org.cytato.keycloak.protocol.oidc.tip;

public class TIPConfigurationException extends Exception {
	private static final long serialVersionUID = 7689980693808707979L;

	public TIPConfigurationException() {
    }

    public TIPConfigurationException(String message) {
        super(message);
    }

    public TIPConfigurationException(Throwable cause) {
        super(cause);
    }

    public TIPConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TIPConfigurationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
