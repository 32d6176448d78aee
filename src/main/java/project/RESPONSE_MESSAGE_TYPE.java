/*
 * Kinds of broker response; only BrokerQueueIsFull marks a receiver-side problem, which makes the
 * sender keep the message and resend it.
 */
package project;

public enum RESPONSE_MESSAGE_TYPE {
    BrokerCommandsList(false),
    BrokerCommands(false),
    Success(false),
    Error(false),
    BrokerQueueIsFull(true)
    ;

    private final boolean receiverProblem;


    private RESPONSE_MESSAGE_TYPE( boolean receiverProblem) {
           this.receiverProblem = receiverProblem;
    }

    public boolean isReceiverProblem() {
        return receiverProblem;
    }

}
