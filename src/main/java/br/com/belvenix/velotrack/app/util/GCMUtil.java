package br.com.belvenix.velotrack.app.util;

/**
 * Only the type of LoginActivity's unused push-messaging field; the app registers for no push
 * messages.
 */
public class GCMUtil {
}
