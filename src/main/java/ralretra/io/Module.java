package ralretra.io;

/**
 * Static class to hold information about current module that we are using.
 */
public final class Module {

    private static int v_high;
    private static int v_low;
    private static int id;
    private static String port;
    private static String ip;

    /**
     * This constructor also resets the shared static fields.
     */
    Module() {
        v_high = 0;
        v_low = 0;
        id = 0;
        port = "";
        ip = "";
    }

    /**
     * Get the high byte of the version number
     *
     * @return the major version of the module
     */
    public static int getV_high() {
        return v_high;
    }

    /**
     * Set the high byte of the module version
     *
     * @param high the byte to set
     */
    public static void setV_high(int high) {
        Module.v_high = high;
    }

    /**
     * Get the low byte of the module version number
     *
     * @return the low byte of the modules version number
     */
    public static int getV_low() {
        return v_low;
    }

    /**
     * set the low byte of the modules version number
     *
     * @param low the byte to set
     */
    public static void setV_low(int low) {
        Module.v_low = low;
    }

    /**
     * get the modules ID
     *
     * @return the id of the module
     */
    public static int getId() {
        return id;
    }

    /**
     * set the module ID
     *
     * @param moduleId the id to set
     */
    public static void setId(int moduleId) {
        Module.id = moduleId;
    }

    /**
     * Get the connected module port
     *
     * @return the current port, Empty string if no port is detected
     */
    public static String getPort() {
        return port;
    }

    /**
     * Set the current port and clear all of the module data
     *
     * @param portName
     */
    public static void setPort(String portName) {
        // setPort does not clear the IP, unlike clearModule.
        port = portName;
        v_high = 0;
        v_low = 0;
        id = 0;
    }

    /**
     * Get an ID string that describes the detected module
     *
     * @return the Modules ID as a string
     */
    public static String getIDString() {

        // The minor version is zero-padded. For example, high 1 and low 5 give "v1.05".
        String ver = String.format("v%d.%02d", Module.v_high, Module.v_low);
        switch (id) {

            case 30:
                return "dS3484 " + ver;

            case 31:
                return "dS1242 " + ver;

            case 34:
                return "dS2824 " + ver;

            case 35:
                return "dS378 " + ver;

            case 36:
                return "tcp184 " + ver;

            default:
                return "None";

        }
    }

    /**
     * Set the IP address as a 4 byte array
     *
     * @param address the address
     */
    public static void setIP(byte[] address) {
        // An array that is not exactly four bytes is ignored and the previous IP is kept.
        if (address.length == 4) {
            Module.ip = String.format("ip: %d.%d.%d.%d", address[0] & 0xff, address[1] & 0xff, address[2] & 0xff, address[3] & 0xff);
        }
    }

    /**
     * Set the IP address manually
     *
     * @param address the address
     */
    public static void setIP(String address) {
        Module.ip = "ip: " + address;
    }

    /**
     * Get the detected IP address
     *
     * @return the ip address as a string
     */
    public static String getIp() {
        return ip;
    }

    /**
     * Clear all of the module information
     */
    public static void clearModule() {
        port = "";
        v_high = 0;
        v_low = 0;
        id = 0;
        ip = "";
    }
}
