/*
 * Command-line tool that opens a JavaPOS POSPrinter or CashDrawer by its device name, claims and
 * enables it, runs checkHealth at the given level, then reads the health text and closes the
 * device. The four arguments are checked first, and any bad combination stops the run with a usage
 * message. At level 2 the outcome and health text are shown in an AWT window. At level 3 a Swing
 * warning dialog appears only when the check throws.
 */
package net.braronor;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jpos.BaseJposControl;
import jpos.CashDrawer;
import jpos.JposException;
import jpos.POSPrinter;

public class CheckHealthExecuter extends WindowAdapter
{
    public static void main(final String[] args)
    {
        StringBuilder errMsg = new StringBuilder();

        // [0] : populator file
        // [1] : class (POSPrinter|CashDrawer)
        // [2] : device name
        // [3] : level (2|3)

        if( args.length < 4 ||
                !( args[1].equals("POSPrinter") || args[1].equals("CashDrawer") ) ||
                !( args[3].equals("2") || args[3].equals("3") ) )
        {
            // Thrown when there are fewer than four arguments, the class is neither POSPrinter nor
            // CashDrawer, or the level is neither 2 nor 3.
            throw new RuntimeException("bad usage, try: java CheckHealthExecuter '/some/where/jpos.xml' 'POSPrinter' 'device name' 'level(2 or 3)'\n");
        }

        // Set before the control is created and opened, so the device name given to open is looked
        // up in this configuration file.
        System.setProperty( "jpos.config.populatorFile", args[0] ); // e.g. jpos.xml
        BaseJposControl device;
        if( args[1].equals("POSPrinter") )
        {
            device = new POSPrinter();
        }else{
            device = new CashDrawer();
        }

        String checkHealthText = "";
        int level = Integer.parseInt( args[3] );
        try
        {
            device.open( args[2] );
            // A timeout of 0 asks for the claim without waiting, so a device already claimed
            // elsewhere fails at once and goes to the failure branch.
            device.claim( 0 );
            device.setDeviceEnabled( true );
            // The level from the arguments goes straight through; 2 and 3 are the only values that
            // pass the usage check.
            device.checkHealth( level );

            errMsg.append( "Success!\n\n" );
        }
        catch (JposException e)
        {
            errMsg.append( "Failure!\n\n" );
            if( level == 3 )
            {
                try{
                    // Any error from setting the look and feel or showing the dialog is swallowed,
                    // so the run still goes on to close the device.
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                    String[] btnStr = { "      OK      " };
                    JOptionPane.showOptionDialog(
                            null, // Component parentComponent,
                            "JavaPOS Check Health Failed.", //Object message,
                            "JavaPOS Error", // String title,
                            JOptionPane.YES_NO_OPTION, //int optionType,
                            JOptionPane.WARNING_MESSAGE, //int messageType,
                            null, //Icon icon,
                            btnStr, //Object[] options,
                            btnStr //Object initialValue
                    );
                }catch(Exception e2){
                }
            }
        }
        finally
        {
            // Close runs on both success and failure; its own JposException is ignored so the
            // report is still built. The text is read first, so it is the one this run's check left.
            try
            {
                checkHealthText = device.getCheckHealthText();
                device.close();
            }
            catch (JposException e)
            {

            }
        }

        errMsg.append( "checkHealthText = " ).append( checkHealthText ).append( "\n" );

        if( level == 2 )
        {
            // Only level 2 opens a window; the listener attached here disposes it when the user
            // closes it.
            Frame frame = new Frame("CheckHealthExecuter");
            frame.addWindowListener(new CheckHealthExecuter());
            TextArea text = new TextArea( errMsg.toString(), 80, 20, TextArea.SCROLLBARS_BOTH);
            frame.add(text);
            frame.setSize(450,250);
            frame.setVisible(true);
        }
    }

    @Override
    public void windowClosing( WindowEvent event )
    {
        super.windowClosed( event );
        Window win = event.getWindow();
        win.dispose(); //ウィンドウを破棄
    }
}
