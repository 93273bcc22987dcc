package frc.emul.engine.standalone;

import frc.emul.api.engine.IEngine;
import frc.emul.api.ui.IVectrexUI;
import frc.emul.util.Utils;
import frc.emul.vectrex.Vectrex;

import java.io.File;
import java.io.IOException;

/**
 * This class has the responsibility of running the VM in a separate thread from the UI.
 */
public class StandaloneEngine implements IEngine {

    /**
     * Core instance.
     */
    private Vectrex vectrex;
    
    /**
     * Worker thread.
     */
    private RunEngineThread worker;
    
	/**
	 * Informs if the system ROM has been loaded.
	 */
	private boolean systemLoaded;

    /**
     * The worker is created here but only started by runVM.
     */
    public StandaloneEngine(IVectrexUI aUi) {
        this.vectrex = new Vectrex(aUi);
        this.worker = new RunEngineThread(vectrex);
    }

    public void loadSystemROM(File aRom) throws IOException {
    	vectrex.loadSystemROM(aRom);
    	// Set only after the load returns, so a failed load leaves runVM refusing to start.
    	systemLoaded = true;
    }

    public void loadCartridgeROM(File aRom) throws IOException {
    	vectrex.loadCartridgeROM(aRom);
    }
    
    /**
     * Run the virtual machine.
     */
    public void runVM() {
    	// A cartridge is optional, but the system ROM is not.
    	if (!systemLoaded) throw new IllegalStateException("System ROM is not loaded!");
        vectrex.initialise();
        // A Thread can start only once, so a second runVM call throws IllegalThreadStateException.
        worker.start();
    }

    /**
     * Thread that will run the Vectrex.
     */
    class RunEngineThread extends Thread {

        /**
         * The core controller.
         */
        private Vectrex core;

        /**
         * Are we terminating the execution?.
         */
        private boolean terminating;
        
        /**
         * The return code. Non zero for error, zero for success.
         */
        private int returnCode;
                
        /**
         * Self-explained constructor.
         * @param aCore Core instance.
         */
        RunEngineThread(Vectrex aCore) {
            super();
            this.core = aCore;
            // One below normal priority so the UI thread is favoured.
            setPriority(Thread.NORM_PRIORITY - 1);
        }
        
        /**
         * Self-explained method.
         * @return The return code. Non zero for error, zero for success.
         * */
        public int getReturnCode() {
        	return returnCode;
        }
        
        /**
         * Tells if we are terminating the execution of the CPU.
         * @return True if terminating.
         */
        public boolean isTerminating() {
        	return terminating;
        }

        /**
         * Stops the CPU execution.
         * @param aSync True to synchronize, so this method will block until the execution ends.
         */
        public void terminate(boolean aSync) {
            // Nothing to stop if the thread was never started or has already finished.
            if (!isAlive()) return;
            terminating = true;
            core.terminate();
            if (aSync) {
                synchronized (this) {
                    for (;;) {
                        if (!isAlive()) break;
                        try {
                            // A terminating Thread notifies waiters on itself. Interrupts are
                            // ignored and the loop rechecks isAlive.
                            wait();
                        } catch (InterruptedException ex) {}
                    }
                }
            }
        }
        
        /**
         * Run the emulator. If there is an error we dump the stack
         * trace to the output.
         */
        @Override
        public void run() {
            
            Exception rtex = null;
            boolean ok;
            
            try {
                ok = core.exec();
                // 0 on success, -1 when exec reports failure, -2 when it throws.
                returnCode = ok ? 0 : -1;
            } catch (Exception ex) {
                rtex = ex;
                ok = false;
                returnCode = -2;
            }
           
            if (!ok) {
                System.out.println("*** SIMULATION ENDED ON ERROR ***");
                // CPU state is dumped on both failure paths.
                Utils.dumpProc(core.getCPU(), false);
                Utils.dumpStack(core.getCPU(), 20);
                if (rtex != null) rtex.printStackTrace(System.out);
            } else {
                System.out.println("*** SIMULATION ENDED SUCCESSFULLY ***");
            }
        }
    }
}
