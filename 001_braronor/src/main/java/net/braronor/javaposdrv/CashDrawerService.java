/*
 * Implements a JavaPOS cash drawer service that drives the drawer through a printer port. The
 * constructor reads port and pulse settings from the configuration entry, and open moves the state
 * to idle. Claim sets a flag shared with whoever supplied the lock array, and enabling opens the
 * IOPort, reads the status once and starts two threads. One thread polls the status about every
 * second; the other delivers the StatusUpdateEvents that each reading queues. openDrawer writes a
 * kick-out pulse and, when capStatus is set, polls until the drawer reads open or a timeout
 * passes. Disabling stops both threads before releasing the port, and close disables, releases and
 * marks the service closed.
 */
package net.braronor.javaposdrv;

import java.util.Vector;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

import net.braronor.printerio.IOPort;
import net.braronor.printerio.IOPortException;
import net.braronor.tools.DlgDrawerCh;
import net.braronor.tools.PrinterStatus;

public class CashDrawerService implements CashDrawerService113
{
    // JavaPOS properties:
    private boolean m_deviceEnabled;
    /**
     * Opened by setDeviceEnabled(true) and set back to null on disable or close. Status reads and
     * drawer writes synchronize on this object, so it must be non-null before updateStatus or
     * openDrawer runs.
     */
    private IOPort m_port;

    // javapos.xml properties
    private String m_portName;
    /**
     * Passed with the port name and I/O timeout to IOPort.getPort; its format is whatever IOPort
     * accepts.
     */
    private String m_portSettings;
    /**
     * Default of 5000 ms, kept unless the entry has an Integer ioTimeoutMillis. It is handed to
     * IOPort.getPort when the device is enabled.
     */
    private int m_ioTimeoutMillis = 5000;
    /**
     * Upper bound in milliseconds on how long openDrawer keeps polling for the drawer to read open
     * when m_capStatus is true.
     */
    private int m_ioProgressTimeout = 10000;

    /**
     * Supplied by open and used only by the event thread, so events reach the application only
     * after open has run.
     */
    private EventCallbacks m_eventCallbacks;
    /**
     * Guarded by m_eventLock. While it is true, queued events stay in the queue and the event
     * thread keeps waiting.
     */
    private boolean m_freezeEvents;
    /**
     * Created when the device is enabled and reset to null after join on disable. A non-null value
     * keeps a second thread from being started.
     */
    private Thread m_eventThread;
    private Thread m_statusThread;
    /**
     * Reported by getCapStatus. It also decides whether openDrawer returns right after the pulse
     * or waits for the drawer to read open.
     */
    private boolean m_capStatus = false;

    /**
     * Element 0 is the claim flag, and the array itself is the monitor that claim waits on and
     * release notifies. It comes from the caller, so any other holder of the same array sees the
     * same flag.
     */
    private final boolean[] m_claimLock;

    /**
     * One-element arrays serve both as mutable holders and as their own locks, so each state value
     * can be read and written under a short lock.
     */
    private final int[] m_serviceState = new int[] { JposConst.JPOS_S_CLOSED };
    private final int[] m_powerNotifyEnabled = new int[] { JposConst.JPOS_PN_DISABLED };
    private final int[] m_powerState = new int[] { JposConst.JPOS_PS_UNKNOWN };
    /**
     * Only a level 2 checkHealth writes this: a success text, or the failing exception's message.
     */
    private String m_checkHealthText = "";

    /**
     * Guards m_eventQueue, m_freezeEvents and m_eventThreadLife. Every change to these is followed
     * by notifyAll, so the event thread re-checks its wait condition.
     */
    private final Object m_eventLock = new Object();
    /**
     * Used as a FIFO queue: addEvent appends at the end and the event thread removes index 0.
     */
    private Vector<JposEvent> m_eventQueue = new Vector<JposEvent>();

    private boolean m_eventThreadLife = true;

    /**
     * Holds the last status read from the printer, replaced on every reading. getDrawerOpened
     * answers from it without querying the device.
     */
    private final PrinterStatus[] m_cachedStatus = new PrinterStatus[] { new PrinterStatus(true) };

    /**
     * Body of m_eventThread. It takes events from the head of the queue one at a time and passes
     * each to the EventCallbacks method for its type.
     */
    public class EventServer implements Runnable
    {

        private final CashDrawerService cService;

        private EventServer(CashDrawerService cashDrawerService)
        {
            cService = cashDrawerService;
        }

        public void run()
        {

            while( true )
            {
                JposEvent event;
                synchronized( m_eventLock )
                {
                    // Waits while events are frozen or nothing is queued, unless shutdown has been
                    // requested. addEvent, setFreezeEvents and disable each notify this lock.
                    while( (m_freezeEvents || m_eventQueue.isEmpty()) && m_eventThreadLife )
                    {
                        try
                        {
                            m_eventLock.wait();
                        }
                        catch( InterruptedException e )
                        {
                            // An interrupt ends the thread without delivering what is still
                            // queued.
                            return;
                        }
                    }

                    // Checked after the wait loop, so a shutdown ends the thread even when events
                    // are still queued or delivery is frozen.
                    if( !cService.m_eventThreadLife )
                        return;

                    // The event is removed under the lock, but the callback below runs outside it.
                    // While a listener runs, addEvent and setFreezeEvents are not blocked.
                    event = m_eventQueue.remove(0);
                }

                // An event matching none of the five types is dropped without being delivered.
                if( event instanceof StatusUpdateEvent )
                {
                    cService.m_eventCallbacks.fireStatusUpdateEvent( (StatusUpdateEvent)event );
                }
                else if( event instanceof OutputCompleteEvent )
                {
                    cService.m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent) event);
                }
                else if( event instanceof DataEvent )
                {
                    cService.m_eventCallbacks.fireDataEvent((DataEvent) event);
                }
                else if( event instanceof ErrorEvent )
                {
                    cService.m_eventCallbacks.fireErrorEvent((ErrorEvent) event);
                }
                else if( event instanceof DirectIOEvent )
                {
                    cService.m_eventCallbacks.fireDirectIOEvent((DirectIOEvent) event);
                }

            }

        }

    }

    /**
     * Body of m_statusThread. It reads the printer status, then waits up to one second, repeating
     * until its life flag is cleared.
     */
    public static class StatusServer implements Runnable
    {

        private final CashDrawerService cService;

        private StatusServer(CashDrawerService cashDrawerService)
        {
            cService = cashDrawerService;
        }

        public void run()
        {
            while( true )
            {
                synchronized( cService.m_statusLock )
                {
                    // Checked under m_statusLock at the start of each round;
                    // setDeviceEnabled(false) clears the flag under the same lock.
                    if( !cService.m_statusThreadLife )
                        return;
                }

                try
                {
                    // A failed read is ignored here. When power notify is enabled, updateStatus
                    // has already recorded power-off and queued its event before throwing.
                    cService.updateStatus();
                }
                catch( JposException e )
                {
                }

                synchronized( cService.m_statusLock )
                {
                    try
                    {
                        // The one-second wait paces polling. The notifyAll issued on disable cuts
                        // it short, so the join there does not wait out a full interval, and an
                        // interrupt only starts the next round early.
                        cService.m_statusLock.wait(1000);
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
        }
    }

    /**
     * portName and portSettings must be present as Strings, otherwise JPOS_E_NOSERVICE is thrown.
     * The other properties are taken only when their stored type matches exactly; for example, an
     * ioTimeoutMillis stored as a String leaves 5000 in place.
     */
    public CashDrawerService(JposEntry jposEntry, boolean[] claimLock) throws JposException
    {
        if( !jposEntry.hasPropertyWithName("portName") || jposEntry.getPropertyType("portName") != String.class )
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"portName\" of type String) is missing.");
        }
        m_portName = (String) jposEntry.getPropertyValue("portName");

        if( !jposEntry.hasPropertyWithName("portSettings") || jposEntry.getPropertyType("portSettings") != String.class )
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"portSettings\" of type String) is missing.");
        }
        m_portSettings = (String) jposEntry.getPropertyValue("portSettings");

        if( jposEntry.hasPropertyWithName("ioTimeoutMillis") && jposEntry.getPropertyType("ioTimeoutMillis") == Integer.class )
        {
            m_ioTimeoutMillis = (Integer) jposEntry.getPropertyValue("ioTimeoutMillis");
        }

        if( jposEntry.hasPropertyWithName("ioProgressTimeout") && jposEntry.getPropertyType("ioProgressTimeout") == Integer.class )
        {
            m_ioProgressTimeout = (Integer) jposEntry.getPropertyValue("ioProgressTimeout");
        }

        if( jposEntry.hasPropertyWithName("capStatus") && jposEntry.getPropertyType("capStatus") == Boolean.class ){
            m_capStatus = (Boolean)jposEntry.getPropertyValue("capStatus");
        }

        // In openDrawer a PinNumber of "5" selects pin byte 1; any other value selects 0.
        if( jposEntry.hasPropertyWithName("PinNumber") && jposEntry.getPropertyType("PinNumber") == String.class )
        {
            pinNumber = (String) jposEntry.getPropertyValue("PinNumber");
        }

        // Kept as text and parsed only when the drawer is opened, so a non-numeric value is not
        // caught here.
        if( jposEntry.hasPropertyWithName("PulseOFFTime") && jposEntry.getPropertyType("PulseOFFTime") == String.class )
        {
            pulseOffTime = (String) jposEntry.getPropertyValue("PulseOFFTime");
        }

        if( jposEntry.hasPropertyWithName("PulseONTime") && jposEntry.getPropertyType("PulseONTime") == String.class )
        {
            pulseOnTime = (String) jposEntry.getPropertyValue("PulseONTime");
        }

        // Passed to drawIsOpen on every status check, so it decides how a reading maps to open or
        // closed.
        if( jposEntry.hasPropertyWithName("StatusReversal") && jposEntry.getPropertyType("StatusReversal") == Boolean.class )
        {
            statusReversal = (Boolean) jposEntry.getPropertyValue("StatusReversal");
        }

        this.m_claimLock = claimLock;

    }

    /**
     * Java runs these field initializers before the constructor body wherever they appear, so
     * values read from the entry replace these defaults.
     */
    private String pinNumber = "2";
    private String pulseOffTime = "400";
    private String pulseOnTime = "100";
    private Boolean statusReversal = false;

    /**
     * Tries to close when the object is collected. Every exception is swallowed, including the
     * JPOS_E_CLOSED that close throws for a service already closed.
     */
    @Override
    protected void finalize()
    {
        try
        {
            close();
        }
        catch( Exception e )
        { /* ignore */
        }
    }

    /**
     * Closes the service and ignores the JposException that close throws when the service is
     * already closed or not idle.
     */
    @Override
    public synchronized void deleteInstance() throws JposException
    {
        try
        {
            close();
        }
        catch( JposException e )
        { /* ignore */
        }
    }

    @Override
    public String getCheckHealthText() throws JposException
    {
        return m_checkHealthText;
    }

    @Override
    public boolean getClaimed() throws JposException
    {
        // Reads the flag shared through the claim lock array, so it reflects a claim made by any
        // holder of that array.
        synchronized( m_claimLock )
        {
            return m_claimLock[0];
        }
    }

    @Override
    public boolean getDeviceEnabled() throws JposException
    {
        return m_deviceEnabled;
    }

    /**
     * Guards m_statusThreadLife and is the monitor the status thread waits on between polls.
     */
    private final Object m_statusLock = new Object();

    private boolean m_statusThreadLife = true;

    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        // Enabling an enabled device or disabling a disabled one does nothing.
        if( deviceEnabled == m_deviceEnabled )
        {
            return;
        }

        if( deviceEnabled )
        {
            try
            {
                // The port has to be open first because updateStatus synchronizes on m_port and
                // reads the printer through it.
                m_port = IOPort.getPort(m_portName, m_portSettings, m_ioTimeoutMillis);
                // The first reading fills the cached status and queues the initial drawer-state
                // event before either thread starts.
                updateStatus();

                if( null != m_eventThread )
                    return;

                // The life flags are reset before each start, so a thread started after an earlier
                // disable does not exit at once.
                m_eventThreadLife = true;

                m_eventThread = new Thread(new EventServer(this));
                m_eventThread.start();

                if( null != m_statusThread )
                    return;

                m_statusThreadLife = true;

                m_statusThread = new Thread(new StatusServer(this));
                m_statusThread.start();

                // Set last, so methods guarded by verifyEnabledState refuse until the port is open
                // and both threads are running.
                m_deviceEnabled = true;

            }
            catch( IOPortException ex )
            {
                // A failure from IOPort.getPort is reported as JPOS_E_NOHARDWARE.
                throw new JposException( JposConst.JPOS_E_NOHARDWARE, "The device communications channel could not be opened, chech the device and retry.");
            }
            catch( JposException ex )
            {
                // The first status read failed: the port opened for it is released again.
                IOPort.releasePort(m_port);
                m_port = null;
                throw ex;
            }

        }
        else
        {
            // Stops the status and event threads and releases the port.

            synchronized( m_statusLock )
            {
                // The status thread is stopped first, so by the time the event thread ends, no
                // more readings are queuing events.
                m_statusThreadLife = false;
                m_statusLock.notifyAll();
            }

            try
            {
                // join waits for the poll round in progress to finish. The reference is cleared on
                // every exit path so a later enable can start a new thread.
                m_statusThread.join();
                m_statusThread = null;
            }
            catch( InterruptedException e )
            {
                m_statusThread = null;
            }
            catch( Throwable t )
            {
                m_statusThread = null;
                throw t;
            }

            synchronized( m_eventLock )
            {
                // Once this flag is false the event thread returns without draining the queue, and
                // undelivered events remain queued.
                m_eventThreadLife = false;
                m_eventLock.notifyAll();
            }

            try
            {
                m_eventThread.join();
                m_eventThread = null;
            }
            catch( InterruptedException e )
            {
                m_eventThread = null;
            }
            catch( Throwable t )
            {
                m_eventThread = null;
                throw t;
            }

            // The port is released only after both threads have ended, so the status thread is no
            // longer reading from it.
            IOPort.releasePort(m_port);
            m_port = null;
            m_deviceEnabled = false;
        }
    }

    @Override
    public String getDeviceServiceDescription() throws JposException
    {
        return "Printer JavaPOS CashDrawer Service Driver";
    }

    @Override
    public int getDeviceServiceVersion() throws JposException
    {
        // Under the JavaPOS version encoding (major × 1,000,000 + minor × 1,000 + build), 1013014
        // reads as 1.13.14.
        return 1013014;
    }

    @Override
    public boolean getFreezeEvents() throws JposException
    {
        synchronized( m_eventLock )
        {
            return m_freezeEvents;
        }
    }

    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        synchronized( m_eventLock )
        {
            // The notifyAll lets the event thread resume delivering queued events as soon as
            // freezing is turned off.
            m_freezeEvents = freezeEvents;
            m_eventLock.notifyAll();
        }
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException
    {
        // The value of this property is a device-specific description and image.
        return "Printer controlled cash drawer";
    }

    @Override
    public String getPhysicalDeviceName() throws JposException
    {
        // This value is defined by the physical device.
        return "Printer Cash Drawer Controller";
    }

    @Override
    public int getState() throws JposException
    {
        // State Value Description
        // JPOS_S_CLOSED 1 Initial state
        // JPOS_S_IDLE 2 Open state
        // JPOS_S_BUSY 3 State when the service is processing asynchronous output
        // JPOS_S_ERROR 4 State when the service is awaiting intervention by the application to recover from an error

        synchronized( m_serviceState )
        {
            return m_serviceState[0];
        }
    }

    /**
     * The method holds this service's monitor and also m_claimLock. While waiting, it gives up
     * only the m_claimLock monitor, which release notifies.
     */
    @Override
    public synchronized void claim(int timeout) throws JposException
    {
        // Values of -1 and higher are accepted; 0 skips waiting and fails at once if another
        // holder has the claim, and -1 (forever) waits until the claim is released.
        if( -1 > timeout )
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The claim operation was aborted because an invalid timeout parameter was specified.");

        // A timeout of -1 means wait without limit, which wait(0) provides.
        final boolean forever = ( -1 == timeout );
        synchronized( m_claimLock )
        {

            while( m_claimLock[0] && ( forever || 0 < timeout ) )
            {
                try
                {
                    // The time actually spent waiting is subtracted from what remains. With 500 ms
                    // left and a wake-up after 200 ms, 300 ms remain; a wake-up after 600 ms sets
                    // it to 0 and ends the loop.
                    long start = System.currentTimeMillis();
                    m_claimLock.wait( forever ? 0 : timeout );
                    long elapsed = System.currentTimeMillis() - start;

                    if( elapsed > timeout )
                    {
                        timeout = 0;
                    }else{
                        timeout -= elapsed;
                    }
                }catch( InterruptedException e ){
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "The claim operation was aborted because of thread interruption.");
                }
            }

            // If the flag is still set after waiting, or with a timeout of 0, the claim fails with
            // JPOS_E_TIMEOUT.
            if( m_claimLock[0] )
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "The claim operation timed out");
            m_claimLock[0] = true;
        }
    }

    @Override
    public synchronized void close() throws JposException
    {
        // Only an open, idle service can be closed; a service that is already closed is refused
        // as closed.
        if( JposConst.JPOS_S_CLOSED == this.getState() )
            throw new JposException(JposConst.JPOS_E_CLOSED, "This request is illegal because the service is closed.");
        if( JposConst.JPOS_S_IDLE != this.getState() )
            throw new JposException(JposConst.JPOS_E_BUSY, "This request is illegal because the service is busy processing asynchronous output.");

        try
        {
            // Errors are ignored so close always reaches the end. release would also disable, but
            // disabling first means it still happens when the service is not claimed and release
            // throws.
            setDeviceEnabled(false);
        }
        catch( JposException e )
        { /* ignore */
        }

        try
        {
            release();
        }
        catch( JposException e )
        { /* ignore */
        }

        // Releases the port if it is still held after the disable attempt.
        if( null != m_port )
        {
            IOPort.releasePort(m_port);
            m_port = null;
        }

        synchronized( m_serviceState )
        {
            // The state is set last; a later open moves it back to idle.
            m_serviceState[0] = JposConst.JPOS_S_CLOSED;
        }
    }

    /**
     * level 2 = JposConst.JPOS_CH_EXTERNAL, 3 = JposConst.JPOS_CH_INTERACTIVE
     */
    @Override
    public void checkHealth(int level) throws JposException
    {
        // Both supported levels need the device enabled first, so a disabled device fails before
        // any drawer action.
        verifyEnabledState();
        if( JposConst.JPOS_CH_EXTERNAL == level )
        {
            try
            {
                this.openDrawer();
                // Only this level records a health text; level 3 leaves the previous text
                // unchanged.
                m_checkHealthText = "The execution of checkHealth succeeded.";
            }
            catch( JposException e )
            {
                // The failure message is stored before rethrowing, so getCheckHealthText reports
                // why the check failed.
                m_checkHealthText = e.getMessage();
                throw e;
            }

        }
        else if( JposConst.JPOS_CH_INTERACTIVE == level )
        {
            // -- interactive check --
            DlgDrawerCh.show(() -> {
                // This action is handed to the dialog. It checks the enabled state again because
                // the device can be disabled while the dialog is showing.
                verifyEnabledState();
                this.openDrawer();
            }
            );

        }
        else
        {
            // Any other level, including the internal check, is refused.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified checkHealth level is unsupported.");
        }
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException
    {
        // This method provides access to Unified POS control properties, methods, and events that are not explicitly defined in this specification.
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "This request failed because the specified command parameter is unsupported." );
    }

    @Override
    public synchronized void open(String logicalDeviceName, EventCallbacks eventCallbacks) throws JposException
    {
        // Stores the callbacks used by the event thread and moves the state from closed to idle.
        m_eventCallbacks = eventCallbacks;

        synchronized( m_serviceState )
        {
            m_serviceState[0] = JposConst.JPOS_S_IDLE;
        }
    }

    @Override
    public synchronized void release() throws JposException
    {
        synchronized( m_claimLock )
        {

            // Releasing without a claim is an illegal request.
            if( !m_claimLock[0] )
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is not already claimed.");
            }

            // The device is disabled before the claim is dropped, so no threads or port stay in
            // use after release.
            setDeviceEnabled(false);

            m_claimLock[0] =  false;
            // Wakes callers blocked in claim so they can take the freed claim.
            m_claimLock.notifyAll();

        }

    }

    @Override
    public boolean getCapStatus() throws JposException
    {
        return m_capStatus;
    }

    @Override
    public int getCapPowerReporting() throws JposException
    {
        // Reports advanced power reporting; the power states themselves change only in
        // updateStatus while power notify is enabled.
        return JposConst.JPOS_PR_ADVANCED;
    }

    @Override
    public boolean getCapStatisticsReporting() throws JposException
    {
        return false;
    }

    @Override
    public boolean getCapStatusMultiDrawerDetect() throws JposException
    {
        return false;
    }

    @Override
    public boolean getCapUpdateStatistics() throws JposException
    {
        return false;
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return false;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException
    {
        return false;
    }

    @Override
    public boolean getDrawerOpened() throws JposException
    {
        // Answers from the cached status, so the result is as fresh as the last poll (about one
        // second) or the last updateStatus call.
        verifyEnabledState();
        synchronized( m_cachedStatus )
        {
            return m_cachedStatus[0].drawIsOpen(statusReversal);
        }
    }

    @Override
    public int getPowerNotify() throws JposException
    {
        synchronized( m_powerNotifyEnabled )
        {
            return m_powerNotifyEnabled[0];
        }
    }

    @Override
    public void setPowerNotify(int powerNotify) throws JposException
    {
        // The power-notify setting can only be changed while the device is disabled, and only to 0
        // (disabled) or 1 (enabled).
        if( m_deviceEnabled )
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the deviceEnabled is true.");
        }
        // JPOS_PN_DISABLED 0 No power notification
        // JPOS_PN_ENABLED 1 Power notification enabled
        if( JposConst.JPOS_PN_DISABLED == powerNotify || JposConst.JPOS_PN_ENABLED == powerNotify )
        {
            synchronized( m_powerNotifyEnabled )
            {
                m_powerNotifyEnabled[0] = powerNotify;
            }
        }
        else
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the powerNotify parameter is unsupported.");
        }

    }

    @Override
    public int getPowerState() throws JposException
    {
        synchronized( m_powerState )
        {
            return m_powerState[0];
        }
    }

    private void setPowerState(int powerState)
    {
        synchronized( m_powerState )
        {
            m_powerState[0] = powerState;
            // The notifyAll lets any thread waiting on m_powerState see the new value.
            m_powerState.notifyAll();
        }
    }

    @Override
    public void openDrawer() throws JposException
    {
        // The check runs before the port lock is taken, because m_port is null while the device is
        // disabled.
        verifyEnabledState();

        // JPOS_SUE_POWER_ONLINE 2001 オンライン。
        // JPOS_SUE_POWER_OFF 2002 電源切。
        // JPOS_SUE_POWER_OFFLINE 2003 ユーザーによって電源切を行わず、オフラインの状態。
        // JPOS_SUE_POWER_OFF_OFFLINE 2004 ユーザーによってオフラインとされ、さらに電源切の状態。

        synchronized(m_port)
        {
            // Reading under the port lock makes the power checks below use a current reading. With
            // power notify disabled, the power state never changes from its last value (unknown at
            // start), so neither check refuses.
            updateStatus();

            if( JposConst.JPOS_SUE_POWER_OFFLINE == this.getPowerState() )
            {
                throw new JposException(JposConst.JPOS_E_OFFLINE, "This print operation failed because the device is offline.");
            }
            else if( JposConst.JPOS_SUE_POWER_OFF == this.getPowerState() )
            {
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because the device is off.");
            }

            // ESC p m t1 t2 : drawer kick-out pulse
            final byte pin = (byte)("5".equals(pinNumber) ? 1 : 0);
            // The on and off times are parsed as decimal and cast to byte, which keeps only their
            // low eight bits when a value is above 255.
            byte[] pulseCmd = new byte[] {0x1B,0x70,pin,
                    (byte)(Integer.parseInt(pulseOnTime)),(byte)(Integer.parseInt(pulseOffTime))};

            try
            {
                m_port.writePort( pulseCmd );
            }
            catch( IOPortException e )
            {
                // The failed write triggers a fresh status read that may record power-off and
                // queue its event. If that read also fails, its JPOS_E_NOHARDWARE is thrown
                // instead of the timeout.
                updateStatus();
                throw new JposException( JposConst.JPOS_E_TIMEOUT );
            }
        }

        // Without capStatus, openDrawer returns right after the pulse is written and does not
        // check whether the drawer opened.
        if( ! m_capStatus )
        {
            return; // 抜け出る（待たない）
        }

        // 以下待つ処理　これは待つ型の開局の場合
        // m_capStatusがtrueで且つ、drawIsOpen()が真の場合に脱出する．
        long start = System.currentTimeMillis();
        // Each round reads the status and returns once the drawer reads open. If it never does
        // within m_ioProgressTimeout ms, the method returns normally after the loop.
        do
        {
            final long checkStart = System.currentTimeMillis();
            updateStatus();

            if( getDrawerOpened() )
            {
                return;
            }

            // printerのコマンド実行時の待機挿入
            long sleep = checkStart + 100 - System.currentTimeMillis();
            if( 0 < sleep )
            {
                try
                {
                    Thread.sleep(sleep);
                }
                catch( Exception e )
                {
                    // An interrupted sleep ends the wait with JPOS_E_FAILURE.
                    throw new JposException(JposConst.JPOS_E_FAILURE);
                }
            }

        }
        // m_ioProgressTimeout ミリ秒の間は待機し続ける
        while( System.currentTimeMillis() - start < m_ioProgressTimeout );

    }

    /**
     * Returns at once after starting a background thread. After beepTimeout ms, that thread writes
     * a fixed command every beepDelay ms while the drawer reads open and beepDuration ms have not
     * passed since the first check. Any exception, including disabled-state errors from
     * getDrawerOpened, ends the thread silently.
     */
    public void waitForDrawerClose(final int beepTimeout, final int beepFrequency, final int beepDuration, final int beepDelay)
    {
        new Thread(
                () -> {
                    try
                    {
                        Thread.sleep(beepTimeout);
                        byte[] beeCmd = { 0x1d, 0x07, 0x01, 0x01, 0x01 };
                        long startTime = System.currentTimeMillis();
                        while( this.getDrawerOpened()
                                && System.currentTimeMillis() - startTime < beepDuration )
                        {
                            m_port.writePort( beeCmd );
                            Thread.sleep( beepDelay );
                        }
                    }
                    catch( Exception e )
                    {
                    }
                }
                ).start();
    }

    @Override
    public void resetStatistics(String statisticsBuffer) throws JposException
    {
        // Claim and enabled state are checked first, so a caller gets JPOS_E_NOTCLAIMED or
        // JPOS_E_DISABLED before the unsupported-function error.
        verifyClaimedState();
        verifyEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
    }

    @Override
    public void retrieveStatistics(String[] statisticsBuffer) throws JposException
    {
        verifyClaimedState();
        verifyEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
    }

    @Override
    public void updateStatistics(String statisticsBuffer) throws JposException
    {
        verifyClaimedState();
        verifyEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
    }

    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
    {
        verifyClaimedState();
        // result : Integer 0 : Firmware versions are equal
        // Integer 1 : Older firmware version
        // Integer 2 : Newer firmware version
        verifyEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
    }

    @Override
    public void updateFirmware(String firmwareFileName) throws JposException
    {
        verifyClaimedState();
        verifyEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
    }

    private void addEvent(JposEvent event)
    {
        // The event thread waits on the same lock, so the notifyAll wakes it for the new event
        // unless delivery is frozen.
        synchronized( m_eventLock )
        {
            m_eventQueue.add(event);
            m_eventLock.notifyAll();
        }
    }

    /**
     * Reads the printer status under the port lock, updates the power state and queues its events
     * when power notify is enabled, then updates the cached drawer status. Any failed read becomes
     * JPOS_E_NOHARDWARE.
     */
    public void updateStatus() throws JposException
    {
        synchronized( m_port )
        {
            final PrinterStatus statusWord;
            try
            {
                statusWord = m_port.getPrinterStatus();
            }
            catch( IOPortException e )
            {
                // Power-off is recorded and its event queued only on the first failed read;
                // repeated failures while already off queue nothing more.
                if( JposConst.JPOS_PN_ENABLED == this.getPowerNotify() && JposConst.JPOS_SUE_POWER_OFF != this.getPowerState() )
                {
                    this.setPowerState(JposConst.JPOS_SUE_POWER_OFF);
                    addEvent( new StatusUpdateEvent( this, JposConst.JPOS_SUE_POWER_OFF ) );
                }
                throw new JposException( JposConst.JPOS_E_NOHARDWARE
                        , "This print operation failed because device communication failed." );
            }

            if( JposConst.JPOS_PN_ENABLED == this.getPowerNotify() )
            {
                if( statusWord.offline )
                {
                    if( JposConst.JPOS_SUE_POWER_OFFLINE != this.getPowerState() )
                    {
                        setPowerState(JposConst.JPOS_SUE_POWER_OFFLINE);
                        addEvent( new StatusUpdateEvent( this, JposConst.JPOS_SUE_POWER_OFFLINE ) );
                    }
                }
                else
                {
                    // A reading that is not offline after power-off first moves the state to
                    // offline. The finally block then moves it to online, so that reading queues
                    // two events.
                    if( JposConst.JPOS_SUE_POWER_OFF == getPowerState() )
                    {
                        setPowerState(JposConst.JPOS_SUE_POWER_OFFLINE);
                        addEvent( new StatusUpdateEvent( this, JposConst.JPOS_SUE_POWER_OFFLINE ) );
                    }
                }
            }

            try
            {
                this.updateStatus(statusWord);
            }
            finally
            {
                // In finally, so the online transition is recorded even if updating the drawer
                // status throws.
                if( JposConst.JPOS_PN_ENABLED == this.getPowerNotify() &&
                        !statusWord.offline && JposConst.JPOS_SUE_POWER_ONLINE != getPowerState() )
                {
                    setPowerState(JposConst.JPOS_SUE_POWER_ONLINE);
                    addEvent( new StatusUpdateEvent( this, JposConst.JPOS_SUE_POWER_ONLINE ) );
                }
            }
        }
    }

    /**
     * Swaps in the new reading and compares it with the previous one through
     * drawIsOpen(statusReversal). For example, open then closed queues DRAWERCLOSED, while open
     * then open queues nothing.
     */
    protected void updateStatus( PrinterStatus statusWord ) throws JposException
    {
        synchronized( m_cachedStatus )
        {
            PrinterStatus orgValue = m_cachedStatus[0];
            m_cachedStatus[0] = statusWord;

            // The first reading reports the current state; later readings report only changes.
            if( orgValue.isFirst )
            {
                addEvent( new StatusUpdateEvent( this, (statusWord.drawIsOpen(statusReversal)) ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED ) ) ;
            }
            else if( statusWord.drawIsOpen(statusReversal) )
            {
                if( ! orgValue.drawIsOpen(statusReversal) )
                {
                    addEvent( new StatusUpdateEvent( this, CashDrawerConst.CASH_SUE_DRAWEROPEN ) );
                }
            }
            else if( orgValue.drawIsOpen(statusReversal) )
            {
                addEvent( new StatusUpdateEvent( this, CashDrawerConst.CASH_SUE_DRAWERCLOSED ) );
            }
        }
    }

    private void verifyClaimedState() throws JposException
    {
        synchronized( m_claimLock )
        {
            // Reads the shared claim flag under its lock, so a claim held through another holder
            // of the same array also passes this check.
            if( !m_claimLock[0] )
            {
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The service is not claimed.");
            }
        }
    }

    private void verifyEnabledState() throws JposException
    {
        // Only m_deviceEnabled is checked. It becomes true only after the port is open and both
        // threads have started.
        if( !m_deviceEnabled )
        {
            throw new JposException(JposConst.JPOS_E_DISABLED, "The service is not enabled.");
        }
    }
}
