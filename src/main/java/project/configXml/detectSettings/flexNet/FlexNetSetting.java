package project.configXml.detectSettings.flexNet;

/**
 * FlexNet settings found on this machine.
 */
public class FlexNetSetting {

    public String debugLogPath;
}
