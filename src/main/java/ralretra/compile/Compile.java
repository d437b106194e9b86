/*
 * Runs a two-stage build, the DScript compiler on source text and then the web compiler on a
 * directory, and reports through one CompilerNotificationListener. A listener must be registered
 * with addListener before compileAll, because compileAll passes it to both compilers and calls it
 * directly for the outcome. On success the outputs (map, pcode, web image, sizes, error level) are
 * copied into fields that the getters return. A failed build leaves those fields as they were.
 */
package ralretra.compile;

import ralretra.compile.CompileMessageType.MessageType;
import ralretra.compile.Types.ErrLevels;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Compile
{

    /**
     * These fields hold the results of the last successful compileAll and are null or zero until
     * one succeeds.
     */
    byte[] pCode;
    byte[] web;
    int websize;
    int progsize;
    String map;
    private ErrLevels errlvl;

    /**
     * Only one listener is held; a later addListener call replaces the earlier one.
     */
    private CompilerNotificationListener listener;

    public void addListener(CompilerNotificationListener e)
    {
        this.listener = e;
    }

    //---------------------------------------------------------------------------
    public boolean compileAll(String cde, String dir)
    {

        // setup the two compilers
        DSCompiler dscomp = new DSCompiler(cde);
        dscomp.addListener(listener);
        WebCompiler webcomp = new WebCompiler(dir);
        webcomp.addListener(listener);

        // run the DScript compiler
        if (!dscomp.compile())
        {
            listener.compilerStatusUpdate(new CompilerMessage("Build failed!", 0, MessageType.FAIL));
            return false;
        }

        // run the web compiler
        try
        {
            if (!webcomp.compile())
            {
                listener.compilerStatusUpdate(new CompilerMessage("Build failed!", 0, MessageType.FAIL));
                return false;
            }
        }
        catch (IOException ex)
        {
            // An I/O error in the web stage is reported as a plain failure and logged, and nothing
            // is stored.
            listener.compilerStatusUpdate(new CompilerMessage("Build failed!", 0, MessageType.FAIL));
            Logger.getLogger(Compile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        
        // Results are copied only after both stages have succeeded.
        errlvl = dscomp.getErrLevel();
        map = dscomp.getMap();
        pCode = dscomp.getPcode();
        web = webcomp.getWeb();
        progsize = dscomp.getProgramSize();
        websize = webcomp.getWebSize();

        String pgrm = "";
        if (dscomp.getProgramSize() >= 1000)
        {
            // Sizes of 1000 or more show as k with the remainder as three digits, e.g. 12345 gives
            // "12.345k" and 1050 gives "1.050k".
            pgrm = String.format("Memory Used - Program %d.%03dk (%d%%), ", dscomp.getProgramSize()/1000, dscomp.getProgramSize()%1000, dscomp.getProgramUsed());
        }
        else
        {
            pgrm = String.format("Memory Used - Program %d (%d%%), ", dscomp.getProgramSize(), dscomp.getProgramUsed());
        }
        String ram = "";
        if (dscomp.getRamSize() >= 1000)
        {
            // Same thousands split as for the program, e.g. 999 stays "Ram 999 (p%)" while 2048
            // becomes "Ram 2.048k (p%)", where p comes from getRamUsed.
            ram = String.format("Ram %d.%03dk (%d%%), ", dscomp.getRamSize()/1000, dscomp.getRamSize()%1000, dscomp.getRamUsed());
        }
        else
        {
            ram = String.format("Ram %d (%d%%), ", dscomp.getRamSize(), dscomp.getRamUsed());
        }
        String eep = "";
        if (dscomp.getEEpromSize() >= 1000)
        {
            eep = String.format("EEprom %d.%03dk (%d%%), ", dscomp.getEEpromSize()/1000, dscomp.getEEpromSize()%1000, dscomp.getEEpromUsed());
        }
        else
        {
            eep = String.format("EEprom %d (%d%%), ", dscomp.getEEpromSize(), dscomp.getEEpromUsed());
        }
        String flv = "";
        if (dscomp.getFlashVarSize() >= 1000)
        {
            flv = String.format("FlashVars %d.%03dk (%d%%), ", dscomp.getFlashVarSize()/1000, dscomp.getFlashVarSize()%1000, dscomp.getFlashVarUsed());
        }
        else
        {
            flv = String.format("FlashVars %d (%d%%), ", dscomp.getFlashVarSize(), dscomp.getFlashVarUsed());
        }
        // This local String shadows the byte-array field web, which was already filled above;
        // getWeb still returns the field.
        String web = "";
        if (webcomp.getWebSize() >= 1000)
        {
            // The website part has no trailing comma because it comes last in the summary.
            web = String.format("Website %d.%03dk (%d%%)", webcomp.getWebSize()/1000, webcomp.getWebSize()%1000, webcomp.getWebUsed());
        }
        else
        {
            web = String.format("Website %d (%d%%)", webcomp.getWebSize(), webcomp.getWebUsed());
        }

        listener.compilerStatusUpdate(new CompilerMessage("Build success!", 0, MessageType.OK));
        // One message joins the program, RAM, EEPROM, flash-variable and website parts.
        listener.compilerStatusUpdate(new CompilerMessage(pgrm + ram + eep + flv + web, 0, MessageType.OK));

        return true;
    }

    //---------------------------------------------------------------------------
    public String getMap()
    {

        return map;
    }

    //---------------------------------------------------------------------------
    public byte[] getPCode()
    {

        return pCode;
    }

    //---------------------------------------------------------------------------
    public byte[] getWeb()
    {

        return web;
    }

    //---------------------------------------------------------------------------
    public int getWebSize()
    {

        return websize;
    }

    //---------------------------------------------------------------------------
    public int getProgSize()
    {

        return progsize;
    }

    //---------------------------------------------------------------------------
    public ErrLevels getErrLevel()
    {

        return errlvl;
    }
}
