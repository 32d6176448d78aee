package project;

/**
 * The type of a message sent to the receivers; its name is the MESSAGE element's type attribute.
 */
public enum BROKER_MESSAGE_TYPE {
    BrokerCommandExecutionResult,
    BrokerConfiguration,
    BrokerKeepAlive,
    CompositeLogLicenseDataReaderMessage,
    ExternalCommand,
    FilePart,
    GetBrokerCommands,
    LicenseFiles,
    LogReader,
    PortStatus,
    VendorCycler
}
