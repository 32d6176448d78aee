package project.configXml;

import project.lmsettings.Registry;

/**
 * The commands a port can run: periodically (data_inquiry, status, denial) or on the server's demand.
 */
public enum COMMAND_KEY {
    data_inquiry,
    status,
    denial,
    start,
    stop,
    restart,
    reread,
    save_option_file,
    upload_license_file,
    upload_license_file_reread,
    upload_license_file_restart,
    reset_license_file,
    reset_option_file,
    fetch_file,
    remove_license,
    remove_few_licenses,
    custom;

    /**
     * @throws InvalidCommandException when the port's license manager can't run this command
     */
    public void validateSupportByPort(Port port) throws InvalidCommandException {
        if (!Registry.isCommandSupported(port.getLMType(), this)) {
            throw new InvalidCommandException(String.format("Command %s is not supported by the %s license manager of port %s",
                    this, port.getLMType(), port.getPortNumber()));
        }
    }
}
