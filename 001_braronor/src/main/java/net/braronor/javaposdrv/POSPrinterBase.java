/*
 * Implements a JavaPOS printer service on top of an IOPort. Claim, enable, open and close move the
 * service through its states, and enabling opens the port and starts three worker threads.
 * addAsyncOutput queues print jobs, and the output thread writes them one at a time. A status
 * thread polls the printer about once a second and turns changes into StatusUpdateEvents. All
 * events pass through one queue, which a single event thread hands to the EventCallbacks given to
 * open, so callbacks run off the caller's thread. portLock serializes port access, and each queue
 * and thread flag has its own monitor.
 */
package net.braronor.javaposdrv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import net.braronor.order.CommandCreator;
import net.braronor.printerio.IOPort;
import net.braronor.printerio.IOPortException;
import net.braronor.tools.AsyncOutputDataStruct;
import net.braronor.tools.DlgPrinterCh;
import net.braronor.tools.PrinterStatus;
import net.braronor.tools.Version;

public class POSPrinterBase implements BaseService, JposServiceInstance {
    private final String modelName;
    private final String portName;
    private final String portSettings;
    /**
     * The default is 5000 ms, replaced by the optional ioTimeoutMillis entry, and is passed to
     * IOPort.getPort when the device is enabled.
     */
    private int ioTimeoutMillis = 5 * 1000;
    /**
     * Element 0 is the claimed flag, and the array itself is the monitor for claim and release.
     * The array comes from the caller, so every service built with the same array shares one
     * claim.
     */
    private final boolean[] claimLock;
    /**
     * getState reads this without locking, and it is changed only through setServiceState under
     * stateLock.
     */
    private Integer serviceState = JposConst.JPOS_S_CLOSED;
    protected final Object stateLock = new Object();
    protected String errorString;
    private IOPort port;
    private EventCallbacks eventCallbacks;
    private String checkHealthText;
    /**
     * Serializes every status read and every write on the port, so the status thread's polling
     * never interleaves with the bytes of a print job.
     */
    private final Object portLock = new Object();

    protected String physicalDeviceDescription = "";
    protected CommandCreator cmd;

    /**
     * When set, the next change of state to idle queues one PTR_SUE_IDLE event and clears this
     * flag again.
     */
    protected boolean flagWhenIdle;

    /**
     * Last id handed out by addAsyncOutput, which changes it only while holding asyncOutputLock.
     */
    protected int outputId = 0;
    private int powerNotifyEnabled = JposConst.JPOS_PN_DISABLED;
    private int powerState = JposConst.JPOS_PS_UNKNOWN;
    protected boolean deviceEnabled;

    /**
     * Fails with JPOS_E_NOSERVICE unless portName and portSettings are present as String entries.
     * model is read without a check. ioTimeoutMillis is used only if present with type Integer,
     * and otherwise the 5000 ms default stays.
     */
    POSPrinterBase(JposEntry jposEntry, boolean[] claimLock) throws JposException {
        this.modelName = (String)jposEntry.getPropertyValue("model");
        if (!jposEntry.hasPropertyWithName("portName") || String.class != jposEntry.getPropertyType("portName")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"portName\" of type String) is missing.");
        }
        this.portName = (String)jposEntry.getPropertyValue("portName");
        if (!jposEntry.hasPropertyWithName("portSettings") || String.class != jposEntry.getPropertyType("portSettings")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"portSettings\" of type String) is missing.");
        }
        this.portSettings = (String)jposEntry.getPropertyValue("portSettings");
        if (jposEntry.hasPropertyWithName("ioTimeoutMillis") && Integer.class == jposEntry.getPropertyType("ioTimeoutMillis")) {
            this.ioTimeoutMillis = ((Integer)jposEntry.getPropertyValue("ioTimeoutMillis")).intValue();
        }
        this.claimLock = claimLock;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public void deleteInstance() throws JposException {
        close();
    }

    @Override
    public String getCheckHealthText() {
        return this.checkHealthText;
    }

    @Override
    public boolean getClaimed() {
        return claimLock[0];
    }

    @Override
    public boolean getDeviceEnabled() {
        return deviceEnabled;
    }

    /**
     * Checks the flag under the claim monitor, so it sees the value last written by claim or
     * release from another thread.
     */
    protected void verifyClaimedState() throws JposException {
        synchronized (claimLock) {
            if (!claimLock[0])
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The service is not claimed.");
        }
    }

    /**
     * The claim check runs first, so an unclaimed service reports JPOS_E_NOTCLAIMED rather than
     * JPOS_E_DISABLED.
     */
    protected void verifyDeviceEnabledState() throws JposException {
        verifyClaimedState();
        if (!deviceEnabled)
            throw new JposException(JposConst.JPOS_E_DISABLED, "The service is not enabled.");
    }

    /**
     * Requires a claim and the idle state, and setting the current value again returns without
     * effect. Enabling opens the port, reads a first status and starts the event, status and
     * output threads in that order; the service is marked enabled only after all three are
     * running. Disabling stops the threads in the reverse order and then releases the port.
     */
    public synchronized void setDeviceEnabled(boolean enabled) throws JposException {
        verifyClaimedState();
        if (getState() != JposConst.JPOS_S_IDLE)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the device is busy.");
        if (deviceEnabled == enabled)
            return;
        if (enabled) {
            try {
                this.port = IOPort.getPort(portName, portSettings, this.ioTimeoutMillis);
                // The first read updates cachedStatus and queues cover and paper events for it,
                // and a failure here aborts enabling.
                updateStatus();
            } catch (JposException e1) {
                // The first status read failed or found the cover open or the paper out: the port
                // is released again and that error is reported.
                IOPort.releasePort(this.port);
                this.port = null;
                throw e1;
            } catch (Exception e1) {
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "The device communications channel could not be opened, check the device and retry.");
            }
            if (eventThread != null)
                return;
            this.eventThreadLife = true;
            this.eventThread = new Thread(new EventServer());
            this.eventThread.start();
            this.statusThreadLife = true;
            this.statusThread = new Thread(new StatusServer());
            this.statusThread.start();
            this.outputThreadLife = true;
            this.outputThread = new Thread(new OutputServer());
            this.outputThread.start();
            this.deviceEnabled = true;
        } else {
            // Each life flag is cleared under its own monitor, and that monitor is notified, so a
            // thread blocked in wait wakes at once, sees the flag and ends; join then waits for
            // it. An interrupted join is ignored, and the thread reference is still dropped.
            synchronized (this.asyncOutputLock) {
                this.outputThreadLife = false;
                this.asyncOutputLock.notifyAll();
            }
            try {
                this.outputThread.join();
            } catch (InterruptedException e) {
            } finally {
                this.outputThread = null;
            }
            synchronized (this.statusLock) {
                this.statusThreadLife = false;
                this.statusLock.notifyAll();
            }
            try {
                this.statusThread.join();
            } catch (InterruptedException e) {
            } finally {
                this.statusThread = null;
            }
            synchronized (this.eventLock) {
                this.eventThreadLife = false;
                this.eventLock.notifyAll();
            }
            try {
                this.eventThread.join();
            } catch (InterruptedException e) {

            } finally {
                this.eventThread = null;
            }
            // The port is released only after the output and status threads, the two that use it,
            // have ended.
            IOPort.releasePort(this.port);
            this.port = null;
            this.deviceEnabled = false;
        }
    }

    public String getDeviceServiceDescription() {
        return "BraroNor JavaPOS POSPrinter Service Driver";
    }

    public int getDeviceServiceVersion() {
        return 1013008;
    }

    public boolean getFreezeEvents() {
        return this.freezeEvents;
    }

    @Override
    public void setFreezeEvents(boolean b) {
        // notifyAll wakes the event thread, so clearing the freeze lets it deliver the queued
        // events at once.
        synchronized (this.eventLock) {
            this.freezeEvents = b;
            this.eventLock.notifyAll();
        }
    }

    @Override
    public String getPhysicalDeviceDescription() {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() {
        return "BraroNor " + this.modelName;
    }

    @Override
    public int getState() {
        return this.serviceState.intValue();
    }

    /**
     * A timeout of -1 waits without limit, 0 tries once, and any other negative value is rejected.
     */
    public void claim(int timeout) throws JposException {
        if (timeout < -1)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The claim operation was aborted because an invalid timeout parameter was specified.");
        final boolean forever = (timeout == -1);
        synchronized (this.claimLock) {
            // Waits while timeout is positive, or with -1 (forever) until the claim is released. A
            // timeout of 0 fails at once if the device is claimed. Example: a 1000 ms timeout woken
            // after 300 ms waits again for up to 700 ms.
            while (this.claimLock[0] && (forever || timeout > 0)) {
                long curTime = System.currentTimeMillis();
                try {
                    this.claimLock.wait(forever ? 0 : timeout);
                    // The elapsed time is subtracted after each wake, so an early or spurious wake
                    // does not extend the total wait beyond the timeout given.
                    timeout = (int)(timeout - (System.currentTimeMillis() - curTime));
                } catch (InterruptedException e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "The claim operation was aborted because of thread interruption.");
                }
            }
            if (this.claimLock[0])
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "The claim operation timed out");
            // The flag is set while the monitor is still held, so two claimers woken by one
            // release cannot both take it.
            this.claimLock[0] = true;
        }
    }

    /**
     * Only a real change has effects: moving to any state other than error clears errorString, and
     * reaching idle with flagWhenIdle set queues PTR_SUE_IDLE once. addEvent takes eventLock while
     * stateLock is held.
     */
    protected void setServiceState(int state) {
        synchronized (this.stateLock) {
            if (this.serviceState.intValue() != state) {
                this.serviceState = Integer.valueOf(state);
                if (this.serviceState.intValue() != JposConst.JPOS_S_ERROR)
                    this.errorString = "";
                if (this.serviceState.intValue() == JposConst.JPOS_S_IDLE && this.flagWhenIdle) {
                    this.flagWhenIdle = false;
                    addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE));
                }
            }
        }
    }

    /**
     * Ids cycle from 1 to 10000: at 9999 the next id is 10000, and the call after that resets to 0
     * and hands out 1. The job is queued and the state set to busy before the output thread is
     * woken, so the service is already busy when that thread sees the job.
     */
    protected void addAsyncOutput(List<byte[]> data) {
        synchronized (this.asyncOutputLock) {
            if (9999 < this.outputId)
                this.outputId = 0;
            this.outputId++;
            this.asyncOutputQueue.add(new AsyncOutputDataStruct(data, this.outputId));
            setServiceState(JposConst.JPOS_S_BUSY);
            this.asyncOutputLock.notifyAll();
        }
    }

    public void close() throws JposException {
        int state = getState();
        // Refused while async output is pending, because disabling would stop the output thread.
        if (state == JposConst.JPOS_S_BUSY)
            throw new JposException(JposConst.JPOS_E_BUSY, "This request is illegal because the service is busy processing asynchronous output.");
        // Closing an already closed service does nothing. Otherwise a claimed service is disabled,
        // then released; an unclaimed one goes straight to closed.
        if (state != JposConst.JPOS_S_CLOSED) {
            if (getClaimed()) {
                setDeviceEnabled(false);
                release();
            }
            if (port != null)
                IOPort.releasePort(this.port);
            setServiceState(JposConst.JPOS_S_CLOSED);
        }
    }

    /**
     * The external level prints the model's check-health data straight through outputData,
     * bypassing the async queue, so the call blocks until the write and any status check finish.
     * The result is kept in checkHealthText, and a failure is rethrown. The interactive level
     * opens a dialog that runs the same print on demand. Any other level, including internal, is
     * rejected.
     */
    public void checkHealth(int level) throws JposException {
        if (level == JposConst.JPOS_CH_INTERNAL)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified checkHealth level is unsupported.");
        if (level == JposConst.JPOS_CH_EXTERNAL) {
            verifyDeviceEnabledState();
            this.checkHealthText = "Doing checkHealth...\n";
            try {
                this.checkHealthText += "  checking receipt station...\n";
                List<byte[]> datas = this.cmd.parseEscapeSequences(0, Version.getCheckHealthData(this.modelName, this.portName), false);
                outputData(datas);
                this.checkHealthText += "    success!\n";
            } catch (JposException e) {
                this.checkHealthText += "    failure - " + e.getMessage() + "\n";
                this.checkHealthText += "aborted!\n";
                throw e;
            }
            return;
        }
        if (level == JposConst.JPOS_CH_INTERACTIVE) {
            final DlgPrinterCh dlg = DlgPrinterCh.getDlg(this.modelName, this.portName);
            // This listener runs each time the dialog triggers it. Each run starts the text anew,
            // and the result is taken from cachedStatus after the write.
            dlg.setCheckHealthListener(() -> {
                try {
                    verifyDeviceEnabledState();
                    checkHealthText = "Doing checkHealth...\n";
                    checkHealthText += "  checking receipt station...\n";
                    List<byte[]> datas = cmd.parseEscapeSequences(0, Version.getCheckHealthData(modelName, portName), false);
                    outputData(datas);
                    if (cachedStatus[0].coverOpen) {
                        checkHealthText += "    failure - This print request failed because the device's cover is open.\naborted!\n";
                        dlg.setTipsMsg("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)");
                    } else if (cachedStatus[0].receiptPaperEmpty) {
                        checkHealthText += "    failure - This print request failed because the device is out of paper.\naborted!\n";
                        dlg.setTipsMsg("JPOS_E_EXTENDED(JPOS_EPTR_JRN_EMPTY)");
                    } else {
                        checkHealthText += "    success!\n";
                        dlg.setTipsMsg("JPOS_SUCCESS");
                    }
                } catch (JposException e) {
                    checkHealthText += "    failure - " + e.getMessage() + "\n";
                    checkHealthText += "aborted!\n";
                    throw e;
                }
            });
            dlg.setVisible(true);
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified command parameter is unsupported.");
        }
    }

    /**
     * No direct IO command is supported, so every call fails with JPOS_E_ILLEGAL.
     */
    public void directIO(int command, int[] data, Object object) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified command parameter is unsupported.");
    }

    /**
     * The callbacks stored here are the ones the event thread fires, and the service becomes idle
     * without touching the device.
     */
    public void open(String logicalDeviceName, EventCallbacks eventCallbacks) {
        this.eventCallbacks = eventCallbacks;
        setServiceState(JposConst.JPOS_S_IDLE);
    }

    /**
     * Synchronized on this like setDeviceEnabled, and holds claimLock while disabling. Threads and
     * port are therefore gone before notifyAll wakes a waiting claimer, and no claim can slip in
     * between.
     */
    public synchronized void release() throws JposException {
        synchronized (this.claimLock) {
            if (!this.claimLock[0])
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is not already claimed.");
            setDeviceEnabled(false);
            this.claimLock[0] = false;
            this.claimLock.notifyAll();
        }
    }

    /**
     * Concatenates the pieces in list order: for example, {1,2} and {3} give {1,2,3}, and an empty
     * list gives an empty array. ByteArrayOutputStream does not fail on write, so the IOException
     * branch only satisfies the signature.
     */
    public byte[] mergeData(List<byte[]> datas) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            for (byte[] bytes: datas)
                stream.write(bytes);
            return stream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Producers only append and notify, and delivery happens later on the event thread, so callers
     * of addEvent never run listener code themselves.
     */
    protected void addEvent(JposEvent event) {
        synchronized (this.eventLock) {
            this.eventQueue.add(event);
            this.eventLock.notifyAll();
        }
    }

    /**
     * One-element array that both holds the last status and serves as the monitor for comparing
     * against it. It starts with an entry built with true, which updateStatus checks through its
     * isFirst field.
     */
    protected final PrinterStatus[] cachedStatus = new PrinterStatus[] { new PrinterStatus(true) };

    /**
     * Replaces the cached status and queues events by comparing the new status with the previous
     * one. While the previous entry has isFirst set, one cover event and one paper event are
     * always queued and nothing is thrown. After that, events are queued only on a change, and an
     * open cover or empty paper throws JPOS_E_EXTENDED, with the cover checked first.
     */
    protected void updateStatus(PrinterStatus status) throws JposException {
        synchronized (cachedStatus) {
            PrinterStatus orgStatus = cachedStatus[0];
            cachedStatus[0] = status;
            if (orgStatus.isFirst) {
                addEvent(new StatusUpdateEvent(this, (status.coverOpen) ? POSPrinterConst.PTR_SUE_COVER_OPEN : POSPrinterConst.PTR_SUE_COVER_OK));
                if (status.receiptPaperEmpty) {
                    addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
                } else if (status.receiptPaperNearEmptyInner) {
                    addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
                } else {
                    addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
                }
            } else {
                if (status.coverOpen != orgStatus.coverOpen) {
                    addEvent(new StatusUpdateEvent(this, (status.coverOpen) ? POSPrinterConst.PTR_SUE_COVER_OPEN : POSPrinterConst.PTR_SUE_COVER_OK));
                }
                // Paper has three levels, and empty takes precedence over near empty. For example,
                // near empty then empty gives REC_EMPTY, empty then near empty gives
                // REC_NEAREMPTY, and either of them then ok gives REC_PAPEROK.
                if (status.receiptPaperEmpty) {
                    if (!orgStatus.receiptPaperEmpty) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
                    }
                }
                else if (status.receiptPaperNearEmptyInner) {
                    if (orgStatus.receiptPaperEmpty || !orgStatus.receiptPaperNearEmptyInner) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
                    }
                }
                else { // paper ok
                    if (orgStatus.receiptPaperEmpty || orgStatus.receiptPaperNearEmptyInner) {
                        addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
                    }
                }
            }
            // The throw comes after the events, so listeners still hear of the change while the
            // caller gets the error. It fires on every read while the condition lasts, not just on
            // the transition.
            if (!orgStatus.isFirst) {
                if (status.coverOpen)
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN,
                            "This print request failed because the device's cover is open.");
                if (status.receiptPaperEmpty)
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY,
                            "This print request failed because the device is out of paper.");
            }
        }
    }

    /**
     * Reads the status under portLock, updates the power state if notification is enabled, and
     * then hands the status to the overload. The finally block runs even when that overload throws
     * for cover or paper, so the online report and recovery out of the error state still happen.
     */
    protected void updateStatus() throws JposException {
        synchronized (portLock) {
            try {
                PrinterStatus status = port.getPrinterStatus();
                if (getPowerNotify() == JposConst.JPOS_PN_ENABLED) {
                    if (status.offline) {
                        if (getPowerState() != JposConst.JPOS_PS_OFFLINE) {
                            setPowerState(JposConst.JPOS_PS_OFFLINE);
                            addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                        }
                    } else if (getPowerState() == JposConst.JPOS_PS_OFF) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                }
                try {
                    updateStatus(status);
                } finally {
                    if (getPowerNotify() == JposConst.JPOS_PN_ENABLED) {
                        if (!status.offline && getPowerState() != JposConst.JPOS_PS_ONLINE) {
                            setPowerState(JposConst.JPOS_PS_ONLINE);
                            addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
                        }
                    }

                    // Recovery needs the printer online, with the cover closed and paper neither
                    // empty nor near empty, and only a service in the error state is returned to
                    // idle. A near-empty roll therefore keeps the service in error.
                    if (!status.offline
                            && !status.coverOpen
                            && !status.receiptPaperNearEmptyInner
                            && !status.receiptPaperEmpty
                            && JposConst.JPOS_S_ERROR == getState()) {
                        setErrorLevel(POSPrinterConst.PTR_EL_NONE, "");
                        setServiceState(JposConst.JPOS_S_IDLE);
                    }
                }
            } catch (IOPortException e) {
                // A port failure is reported as power off once, while notification is enabled, and
                // is always rethrown as JPOS_E_NOHARDWARE.
                if (getPowerNotify() == JposConst.JPOS_PN_ENABLED && getPowerState() != JposConst.JPOS_PS_OFF) {
                    setPowerState(JposConst.JPOS_PS_OFF);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
                }
                throw new JposException(JposConst.JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
            }
        }
    }

    public int getPowerNotify() {
        return this.powerNotifyEnabled;
    }

    /**
     * Allowed only while disabled, and only with the two JPOS_PN values.
     */
    public void setPowerNotify(int enabled) throws JposException {
        if (this.deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "This request is illegal because the service is enabled. ");
        } else if (enabled != JposConst.JPOS_PN_DISABLED && enabled != JposConst.JPOS_PN_ENABLED) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the powerNotify parameter is unsupported.");
        } else {
            this.powerNotifyEnabled = enabled;
            return;
        }
    }

    public int getPowerState() {
        return this.powerState;
    }

    protected void setPowerState(int state) {
        this.powerState = state;
    }

    /**
     * Set true after each successful write and false by the output thread after a failed job; the
     * output thread reads it when told to stop.
     */
    private boolean lastOutputResult = true;
    /**
     * Merges the pieces and writes them in one call under portLock. A write count of zero or less,
     * or a port failure, first triggers a status read. If that read finds an open cover, no paper
     * or a dead port, its more specific exception reaches the caller instead of JPOS_E_FAILURE.
     */
    protected void outputData(List<byte[]> datas) throws JposException {
        synchronized (portLock) {
            byte[] data = mergeData(datas);
            try {
                if (this.port.writePort(data) <= 0) {
                    updateStatus();
                    throw new JposException(JposConst.JPOS_E_FAILURE, "output data fail");
                }
            } catch (IOPortException e) {
                updateStatus();
                throw new JposException(JposConst.JPOS_E_FAILURE, "output data fail");
            }
            this.lastOutputResult = true;
        }
    }

    protected int errorLevel = POSPrinterConst.PTR_EL_NONE;
    protected void setErrorLevel(int level, String errorMsg) {
        // Any level other than PTR_EL_NONE forces the error state; PTR_EL_NONE leaves the state
        // alone and only clears the level and message.
        if (level != POSPrinterConst.PTR_EL_NONE)
            setServiceState(JposConst.JPOS_S_ERROR);
        this.errorLevel = level;
        this.errorString = errorMsg;
    }

    /**
     * Events waiting for the event thread, in the order added, guarded by eventLock.
     */
    protected Vector<JposEvent> eventQueue = new Vector<>();
    /**
     * Jobs in order. The head stays in the list while it is being written and is removed only by
     * firstAsyncOutputProcessed.
     */
    protected List<AsyncOutputDataStruct> asyncOutputQueue = new ArrayList<>();
    protected final Object asyncOutputLock = new Object();
    protected final Object eventLock = new Object();
    private final Object statusLock = new Object();
    private Thread eventThread;
    private Thread outputThread;
    private Thread statusThread;
    private boolean eventThreadLife = true;
    private boolean outputThreadLife = true;
    private boolean statusThreadLife = true;
    /**
     * Guarded by eventLock, and while it is true events stay queued.
     */
    private boolean freezeEvents;

    /**
     * Polls the printer about once a second while enabled. Errors are dropped because updateStatus
     * has already queued any events for them. Waiting on statusLock rather than sleeping lets
     * disabling wake the thread early.
     */
    protected class StatusServer implements Runnable {
        @Override
        public void run() {
            while (true) {
                synchronized (statusLock) {
                    if (!statusThreadLife)
                        break;
                }
                try {
                    updateStatus();
                } catch (JposException e) {
                    // ignored
                }
                synchronized (statusLock) {
                    try {
                        statusLock.wait(1000);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sleeps while events are frozen or none are queued. It takes one event at a time under
     * eventLock but fires it after releasing the lock, so producers are not blocked while a
     * listener runs. On stop it returns even if events remain queued, and event types without a
     * matching branch are dropped.
     */
    protected class EventServer implements Runnable {
        @Override
        public void run() {
            while(true) {
                JposEvent event;
                synchronized (eventLock) {
                    while(freezeEvents || eventQueue.isEmpty()) {
                        if(!eventThreadLife) {
                            return;
                        }
                        try {
                            eventLock.wait();
                        } catch(InterruptedException e) {
                            return;
                        }
                    }
                    if(!eventThreadLife) return;
                    event = eventQueue.remove(0);
                }
                if(event instanceof StatusUpdateEvent) {
                    eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)event);
                } else if(event instanceof OutputCompleteEvent) {
                    eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event);
                } else if(event instanceof DataEvent) {
                    eventCallbacks.fireDataEvent((DataEvent)event);
                } else if(event instanceof ErrorEvent) {
                    eventCallbacks.fireErrorEvent((ErrorEvent)event);
                } else if(event instanceof DirectIOEvent) {
                    eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
                }
            }
        }
    }

    /**
     * When clearOutputPending is set with jobs queued, the output thread only clears it and then
     * goes on to the head job. processingAsyncOutput is true only while the head job is being
     * written.
     */
    protected boolean clearOutputPending = false;
    protected boolean processingAsyncOutput = false;

    protected class OutputServer implements Runnable {
        /**
         * Must be called while holding asyncOutputLock, as notifyAll requires. Removes the head
         * job and queues an OutputCompleteEvent with its id only when the job completed. It then
         * sets idle or busy according to what remains, which may in turn queue the idle event.
         */
        protected void firstAsyncOutputProcessed(boolean isCompleted) {
            processingAsyncOutput = false;
            AsyncOutputDataStruct data = asyncOutputQueue.remove(0);
            if (isCompleted)
                addEvent(new OutputCompleteEvent(this, data.getOutputID()));
            if (asyncOutputQueue.isEmpty()) {
                setServiceState(JposConst.JPOS_S_IDLE);
            } else {
                setServiceState(JposConst.JPOS_S_BUSY);
            }
            asyncOutputLock.notifyAll();
        }

        @Override
        public void run() {
            // The whole write happens while holding asyncOutputLock, so addAsyncOutput blocks
            // until the current job finishes.
            while (true) {
                synchronized (asyncOutputLock) {
                    while ((asyncOutputQueue.isEmpty() || clearOutputPending)
                            && outputThreadLife) {
                        try {
                            if (asyncOutputQueue.isEmpty()) {
                                asyncOutputLock.wait();
                            } else {
                                clearOutputPending = false;
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // When stopping, the thread exits if the last output succeeded. After a
                    // failure it keeps going while jobs are still queued.
                    if (!outputThreadLife && (lastOutputResult || asyncOutputQueue.isEmpty())) {
                        return;
                    }
                    processingAsyncOutput = true;
                    AsyncOutputDataStruct data = asyncOutputQueue.get(0);
                    // Wakes any thread waiting on asyncOutputLock now that processingAsyncOutput
                    // is set.
                    asyncOutputLock.notifyAll();
                    try {
                        outputData(data.getAsyncOutputByteList());
                        firstAsyncOutputProcessed(true);
                    } catch (JposException e) {
                        lastOutputResult = false;
                        // On failure the service passes through the error state so an ErrorEvent
                        // is queued, the failed job is dropped without OutputComplete, and the
                        // level is then reset to PTR_EL_NONE.
                        setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE, e.getMessage());
                        ErrorEvent event = new ErrorEvent(this, e.getErrorCode(), e.getErrorCodeExtended(), JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR);
                        addEvent(event);
                        firstAsyncOutputProcessed(false);
                        setErrorLevel(POSPrinterConst.PTR_EL_NONE, "");
                    }
                }
            }
        }
    }
}
