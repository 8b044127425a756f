/*
 * Listens on port 5001 on its own thread, accepts pushes only from addresses the server URL's host
 * resolves to, and gives each accepted connection to a SocketThread. A SocketThread reads the
 * whole stream and parses it into a ServerMessage. It forwards that message as JSON text to
 * SignalService.handler under MSG_FROM_SERVER and writes back a one-character status. Open
 * connections sit in an id-keyed pool, so they can be closed when a connection ends or when the
 * accept loop stops. Failures reach the same handler as error ServerMessages.
 */
package com.nordanix.utaxi.signal_service;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.GLO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class ServerThread extends Thread {

    public final String TAG="ServerThread";
    /**
     * volatile because startServer and stopServer can replace or close it from another thread
     * while run is blocked in accept.
     */
    private volatile ServerSocket _srvSocket=null;
    /**
     * Maps each connection id to its open socket; the accept loop and removeSocketFromPool lock on
     * this object while they change it.
     */
    private final SparseArray<Socket>_pool = new SparseArray<Socket>();
    private final int _PORT=5001,_BACKLOG=20;
    private final Context _ctx;


    public ServerThread(Context ctx){
        _ctx=ctx;
     }

    public void run() {

        // Creates the listening socket first; if that fails, _srvSocket stays null and the loop
        // below retries every 2000 ms.
        startServer();
        boolean in = true;
        while (in && !isInterrupted()) {
            try {
                GLog.i(TAG,"Listening for new connectonn from server started ..");
                   if (_srvSocket!=null) {
                    // Blocks until a connection arrives; closing _srvSocket through stopServer
                    // makes this throw SocketException, which ends the loop.
                    Socket socket = _srvSocket.accept();

                    // A failed host lookup is an IOException, handled below by reporting
                    // ERR_SOCEKET_BUFFERREAD_IO and closing this socket.
                    try {
                        // Only the dispatch server, the host of the server URL, pushes here.
                        if (!Arrays.asList(InetAddress.getAllByName(Uri.parse(GLO.getServerURL(_ctx)).getHost())).contains(socket.getInetAddress())) {
                            socket.close();
                            continue;
                        }

                        GLog.i(TAG,"New connectonn from server opened ..");
                        SocketThread thread = new SocketThread(socket);
                        synchronized (_pool) {
                        // Ids count up from the highest key still held. An empty pool gives 0, and
                        // keys {0, 1} give 2. Once key 1 is removed, leaving {0}, the next
                        // connection gets 1 again.
                        if (_pool.size() == 0) _pool.append(0, socket);
                        else
                            _pool.append(_pool.keyAt(_pool.size() - 1) + 1, socket);
                        // The id is set before start so the thread removes its own entry when it
                        // finishes.
                        thread.setID(_pool.keyAt(_pool.size() - 1));
                        }
                        thread.start();

                    } catch (IOException e) {
                        GLog.e(TAG, "new SocketThread(socket), IOException -" + e.getMessage());
                        postErrorMessage(ServerMessage.ERR_SOCEKET_BUFFERREAD_IO, e);
                        try {
                            socket.close();
                        }
                        catch (IOException e2){GLog.e(TAG, "socket.close(), IOException -" + e.getMessage());}
                    }
                   }
                   else {
                       GLog.e(TAG, "_srvSocket = NULL!");
                       // sleep throws InterruptedException if the thread is interrupted, which
                       // ends the loop.
                       sleep(2000);
                       startServer();
                   }
            } catch (SocketException se) {
                GLog.w(TAG, "_srvSocket.accept(), SocketException -" + se.getMessage());
                in = false;
            }
            catch (IOException e) {
                GLog.e(TAG, "_srvSocket.accept(), IOException -" + e.getMessage());
                postErrorMessage(ServerMessage.ERR_SOCEKET_IO, e);
            }
            catch (InterruptedException e) {
                in = false;
            }
            catch (Exception e) {
                GLog.e(TAG, "_srvSocket.accept(), Exception -" + e.getMessage());
                postErrorMessage(ServerMessage.ERR_SOCEKET_GENERAL, e);
            }
        }

        // Closes the sockets whose SocketThread has not yet removed them, walking from the last
        // entry down.
        for (int i= _pool.size()-1;i>=0;i--) {
            GLog.w(TAG, "finishing unclosed conestions from sever index =" + i);
            Socket s = _pool.valueAt(i);
            if (s != null)
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }


    /**
     * Closes the socket for an id and drops it from the pool; an id that is no longer present is
     * ignored.
     */
    public void removeSocketFromPool(int id){
        synchronized (_pool) {
         Socket s = _pool.get(id);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _pool.remove(id);

        }
        }
    }

    class SocketThread extends Thread{
        private Socket _socket;
        private BufferedReader _input;
        private int _id=-1;
        /**
         * The reader is opened here, so a stream failure surfaces in the accept loop before the
         * socket enters the pool.
         */
        public SocketThread(Socket socket) throws IOException {
                _socket=socket;
                _input = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
        }

        public void setID(int id){_id=id;}

        public void run() {
            try {
                String s="",response="";
                // Reads until the peer ends its output, so the sender must shut down its side
                // before it can get the reply; lines are joined with no separator.
                while (!isInterrupted() && ((response = _input.readLine()) != null)) {
                    s += response;
                }
                GLog.i(TAG,"Data from server :"+s);

                // Stays "0" when the message reached the handler and carries no error.
                String resp="0";
                ServerMessage smsg=new ServerMessage();
                smsg.parseResponse(s);
                if (SignalService.handler!=null){
                    // The handler receives the JSON text of the ServerMessage as msg.obj, not the
                    // object itself.
                    SignalService.handler.sendMessage(SignalService.handler.obtainMessage(ServiceHandler.MSG_FROM_SERVER,smsg.toString()));
                    if (smsg.hasError()) resp="2"; //2 - error
                }
                else {
                    resp="1"; //1 - no handler to deliver to
                }
                // The status goes out as a single digit in the platform's default charset.
                _socket.getOutputStream().write(resp.getBytes());

                GLog.i(TAG,"Response sent to server = " +resp);

                try {
                    _socket.close();
                    removeSocketFromPool(_id);
                    GLog.i(TAG, "Conection open by server closed.");
                } catch (IOException e) {
                    GLog.e(TAG, "_socket.close() " + e.getMessage());
                }


            }  catch (SocketException se) {
                GLog.e(TAG, "Read/write stream SocketException(Socked closed while IO?) "+se.getMessage());
                postErrorMessage(ServerMessage.ERR_SOCKET_STREAM_IO, se);
                removeSocketFromPool(_id);
            }
                catch (IOException e){
                GLog.e(TAG, "Read/write stream SocketException "+e.getMessage());
                postErrorMessage(ServerMessage.ERR_STREAM_IO, e);
                removeSocketFromPool(_id);

            }
         }
    }


    /**
     * Closing the socket unblocks accept in run with a SocketException; a null or already closed
     * socket is left alone.
     */
    public void stopServer(){
        GLog.i(TAG,"Closing _srvSocket..");
        if (_srvSocket!=null && !_srvSocket.isClosed())
           try {
            _srvSocket.close();
            GLog.i(TAG,".. _srvSocket.close() OK.");
        } catch (IOException e) {
            GLog.e(TAG, "_srvSocket.close(), IOException -" + e.getMessage());
            postErrorMessage(ServerMessage.ERR_SOCEKETCLOSING_IO, e);
         }
    }

    /**
     * Closes any current socket before binding a new one with a backlog of 20; on failure the
     * error is posted and _srvSocket stays null.
     */
    public void startServer(){
        stopServer();
        try {
            _srvSocket=null;
            _srvSocket= new ServerSocket(_PORT,_BACKLOG);
           GLog.i(TAG," new ServerSocket("+_PORT+", "+_BACKLOG+") started.");
        } catch (IOException e) {
              GLog.e(TAG, "new ServerSocket("+_PORT+") error -" + e.getMessage());
            postErrorMessage(ServerMessage.ERR_SOCEKETCREATE, e);
         }
    }


    /**
     * When SignalService.handler is null the error is only logged by the caller and goes nowhere
     * else.
     */
    private void postErrorMessage(int errCode, Exception e){
        if (SignalService.handler!=null)
            SignalService.handler.sendMessage(SignalService.handler.obtainMessage(ServiceHandler.MSG_FROM_SERVER, ServerMessage.createErrorMessage(errCode, e).toString()));
    }
}
