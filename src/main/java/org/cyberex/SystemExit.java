package org.cyberex;

import java.io.Serializable;

final class SystemExit extends Struct implements ErrorHandler, Serializable {

    private static final long serialVersionUID = 1L;

    public Error handle(Error given) {
        
        // The high bit makes the status negative, and the low bit keeps the status a failure where
        // only its low eight bits are kept. Example: OutOfMemoryError gives 1<<31 | 1<<16 | 2<<8 | 1
        // = 0x80010201.
        int status = 1 << 31 | 1;

        if(given instanceof VirtualMachineError) {
            status |= 1 << 16;
            if(given instanceof InternalError) 
                status |= 1 << 8;
            else
            if(given instanceof OutOfMemoryError)
                status |= 2 << 8;
            else
            if(given instanceof StackOverflowError)
                status |= 3 << 8;
            else
            if(given instanceof UnknownError)
                status |= 4 << 8;
        } else
        if(given instanceof AssertionError) status |= 2 << 16;
        else
        if(given instanceof ThreadDeath) status |= 3 << 16;

        while(true) {
            // Exit is retried if it throws; after a successful exit, return is never reached.
            try { System.exit(status); return given; }
            catch(Throwable e) { continue; }
        }
    }
}
