/*
 * Runs a socket server that hands each connection's reader and writer to one caller-supplied
 * handler, and stops the server once the handler returns false.
 */
package gdi.util.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.function.BiFunction;

public class Server extends BaseServer {

        
    private RequestHandler handler;
        
    public interface RequestHandler extends BiFunction<BufferedReader, PrintStream, Boolean>{
            
        Boolean apply(BufferedReader reader, PrintStream ps);
    }

    public Server() {
          // Defaults are port 9090 and stopping with the main thread.
          this(9090, true);
    }

    
    public Server(int port, boolean stopWithMainThread) {
      super(port, stopWithMainThread);
    }

  
    public void start(final RequestHandler handler){
        // Must be set before the loop starts, since handleConnection calls it for every
        // connection.
        this.handler = handler;
        super.startServerLoop();
    }


    @Override
    protected final boolean handleConnection(Socket csocket, BufferedReader inStream, PrintStream outStream) throws IOException{    	
            final boolean res = this.handler.apply(inStream, outStream);
            if(!res)
                this.stop();            
            return true;
    }

       
}
