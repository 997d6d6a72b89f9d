package com.ibm.pvc.webcontainer.security.util;

/**
 * Marks the configuration of a web application that carries security settings (constraints,
 * login config, roles). It is handed to the AuthEngine with each authorization question.
 */
public interface SecureWebAppConfiguration {
}
