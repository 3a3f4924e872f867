package com.ixmelix.ui;

/**
 * The port forward error screen under the name WizardHubSearch starts it by; the screen itself is
 * WizardHubPortForwardError2 (retry, set up by hand, later).
 */
public class WizardHubPortForwardError extends WizardHubPortForwardError2
{
}
