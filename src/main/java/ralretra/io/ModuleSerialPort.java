package ralretra.io;

import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

/**
 * Opens the module's serial port, exchanges dScript commands and fills Module with version, ID and
 * IP. Each method opens and closes its own port connection.
 */
public class ModuleSerialPort {

    protected final IONotificationListener listener;
    private final String[] ports;

    /**
     * Command codes sent to the module. Each value is written into the last byte of the dsCmd
     * buffer, so it must fit in one byte.
     */
    protected static enum CMD {

        GET_VER(0x01),
        FLASH_ERASE(0x02),
        DSCRIPT_ERASE(0x03),
        PROGRAM_WORD(0x04),
        PROGRAM_ENCRYPTED_WORD(0x05),
        VERIFY_WORD(0x06),
        RUN_APPLICATION(0x07),
        RUN_BOOTLOADER(0x08),
        GET_ERROR(0x09),
        WEB_ERASE(0x0A),
        WEB_LOAD_BLOCK(0x0B),
        WEB_PROG_BLOCK(0x0C),
        WEB_READ(0x0D),
        GET_IP(0x0E);

        private final int constantValue;

        CMD(int constValue)
        {
            this.constantValue = constValue;
        }

        public int value()
        {
            return this.constantValue;
        }
    }

    /**
     * Create an instance of ModuleSerialPort with I/O notifications
     *
     * @param listener Receiver of I/O notifications.
     */
    public ModuleSerialPort(IONotificationListener listener)
    {
        this.listener = listener;
        // The port list is captured once at construction; ports plugged in later will not appear
        // in getPortList.
        this.ports = SerialPortList.getPortNames();
    }

    /**
     * Create an instance of ModuleSerialPort without I/O notification
     */
    public ModuleSerialPort()
    {
        // Null here means no notifications are sent.
        listener = null;
        this.ports = SerialPortList.getPortNames();
    }

    /**
     * Perform the operations for testing the serial port, including getting
     * the module ID, version data and IP address.
     *
     * @throws SerialPortTestExecption
     */
    public void testPort() throws SerialPortTestExecption
    {
        SerialPort s_port = null;
        try {
            //open the serial port
            s_port = this.openPort(Module.getPort());
        } catch (SerialPortException ex) {
            throw new SerialPortTestExecption("Could not open serial port");
        }
        try {
            //if the port can't be opened.
            if (!s_port.isOpened()) {
                throw new SerialPortTestExecption("Could not open serial port");
            }

            //write the version number request
            s_port.writeBytes(dsCmd(CMD.GET_VER.value()));

            byte[] data;

            //get the response
            data = s_port.readBytes(6, 500);

            if (data.length != 6) {
                // Clears leftover bytes so a later command does not read a stale partial reply.
                s_port.purgePort(SerialPort.PURGE_RXCLEAR);

                //close serial port
                closePort(s_port);
                throw new SerialPortTestExecption("Wrong length of data read back");
            }

            //check if the response matches the expected format.
            if (data[0] != 123 || data[1] != 100 || data[5] != 125) {
                closePort(s_port);
                throw new SerialPortTestExecption("Data in incorrect format");
            }

            //update module properties
            Module.setV_high(data[2]);
            Module.setV_low(data[3]);
            Module.setId(data[4]);

            //get ip
            s_port.writeBytes(dsCmd(CMD.GET_IP.value()));

            byte[] ip;

            //get the response
            ip = s_port.readBytes(4, 500);

            if (ip.length != 4) {
                s_port.purgePort(SerialPort.PURGE_RXCLEAR);

                //close serial port
                closePort(s_port);
                throw new SerialPortTestExecption("Wrong length of data read back");
            }

            Module.setIP(ip);

            //close the serial port
            this.closePort(s_port);
        } catch (SerialPortException | SerialPortTimeoutException ex) {
            // closePort tolerates a null or already closed port, so this is harmless when an
            // earlier branch already closed it.
            closePort(s_port);
            throw new SerialPortTestExecption(ex.getMessage());
        }
    }

    /**
     * Gets a list of available Serial Ports
     *
     * @return A list of available serial ports
     */
    public String[] getPortList()
    {
        return this.ports;
    }

    /**
     * Open a serial port.
     *
     * @param prt The port name.
     * @return An open serial port connection.
     * @throws SerialPortException
     */
    protected final SerialPort openPort(String prt) throws SerialPortException
    {
        SerialPort s_port = new SerialPort(prt);
        try {
            s_port.openPort();
            // 19200 baud, 8 data bits, 2 stop bits, no parity. The module must use the same
            // settings or replies come back garbled.
            s_port.setParams(SerialPort.BAUDRATE_19200,
                             SerialPort.DATABITS_8,
                             SerialPort.STOPBITS_2,
                             SerialPort.PARITY_NONE);

            s_port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            return s_port;
        } catch (SerialPortException ex) {
            closePort(s_port);
            throw ex;
        }
    }

    /**
     * Close the serial port connection
     *
     * @param s_port The open serial connection.
     */
    protected final void closePort(SerialPort s_port)
    {
        // Skips null and already closed ports, so callers can close unconditionally.
        if (s_port == null) {
            return;
        }

        if (!s_port.isOpened()) {
            return;
        }

        try {
            s_port.closePort();
        } catch (SerialPortException ex) {
            Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Create a dScript command
     *
     * @param cmd The command number
     * @return A buffer to perform the commands.
     */
    protected final byte[] dsCmd(int cmd)
    {
        // The template is 14 bytes: the 13-byte "{dScript Cmd}" plus a trailing space, and index
        // 13 is that space, which is replaced by the command code. For example, GET_IP gives
        // "{dScript Cmd}" followed by 0x0E. getBytes uses the platform charset, which keeps these
        // ASCII characters at one byte each.
        byte[] command = "{dScript Cmd} ".getBytes();
        command[13] = (byte) cmd;
        return command;
    }

    public String getModuleIDString()
    {
        return Module.getIDString();
    }

    /**
     * Check if the serial port exists.
     *
     * @throws SerialPortDoesNotExistException When the serial port does not
     * exist.
     */
    public void checkPortExists() throws SerialPortDoesNotExistException
    {

        // Polls up to 11 times (0 to 10 inclusive), one second apart, so a missing port fails
        // after about 11 seconds. This gives a port that was just plugged in time to appear.
        int tests = 0;

        for (tests = 0; tests <= 10; tests++) {
            //wait 1 sec
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            //if the port does exist, return
            if (Arrays.asList(SerialPortList.getPortNames())
                    .contains(Module.getPort())) {
                return;
            }
        }

        SerialPortDoesNotExistException ex = new SerialPortDoesNotExistException(
                "The serial port does not exist! -- " + Module.getPort());
        ex.set_port(Module.getPort());
        throw ex;
    }
}
