/*
 * Describes instrument commands as enum constants, each pairing an action category with an
 * optional SCPI command string, a flag for whether a reply is expected and the reply format, all
 * read back through the interface getters.
 */
package dorrito.apph.conn;

public class Test {

    public interface SCPICommandInterface {

        enum ActionTypeA {
            SYSTEM,
            COMMUNICATION
        }

        enum ResponseTypeA {
            STRING,
            BINARY,
            BLOCKDATA_FLOAT,
            NONE;
        }

        String getCommand();

        boolean hasResponse();

        ResponseTypeA getResponseType();
    }

    public enum SCPI_A implements SCPICommandInterface {
        SYSTEM_ISSELFTESTPASSED         (ActionTypeA.SYSTEM),
        /**
         * PhaseNoise Specific
         */
        QRY_ATE_PN_PULSE        (ActionTypeA.COMMUNICATION, "SENS:PN:PULSE?", true, ResponseTypeA.STRING),
        /**
         * The lone semicolon ends the constant list so fields and constructors can follow; new
         * constants go above it.
         */
        ;

        private final String cmd;
        private final boolean hasResponse;
        private final ActionTypeA actionType;
        private final ResponseTypeA responseType;
        private String[] parameter;
        private Object[] option;
        private final int timeoutMs = -1;

        /**
         * Full form, used by query constants such as QRY_ATE_PN_PULSE, which expects a STRING
         * reply.
         */
        SCPI_A(ActionTypeA actionType, String cmd, boolean hasResponse, ResponseTypeA responseType) {
            this.actionType = actionType;
            this.cmd = cmd;
            this.hasResponse = hasResponse;
            this.responseType = responseType;
        }

        /**
         * Command-only form: the entry never expects a reply, so getResponseType reports NONE.
         */
        SCPI_A(ActionTypeA actionType, String cmd) {
            this.actionType = actionType;
            this.cmd = cmd;
            this.hasResponse = false;
            this.responseType = ResponseTypeA.NONE;
        }

        /**
         * ctor without command
         *
         * @param actionType
         */
        SCPI_A(ActionTypeA actionType) {
            // Constants built this way, such as SYSTEM_ISSELFTESTPASSED, return null from
            // getCommand and report no response.
            this.actionType = actionType;
            this.cmd = null;
            this.hasResponse = false;
            this.responseType = ResponseTypeA.NONE;
        }

        @Override
        public String getCommand() {
            return cmd;
        }

        @Override
        public boolean hasResponse() {
            return hasResponse;
        }

        @Override
        public ResponseTypeA getResponseType() {
            return responseType;
        }
    }
}
