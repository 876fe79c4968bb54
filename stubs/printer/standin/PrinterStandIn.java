/*
 * Stand-in for an ESC/POS thermal receipt printer with a cash drawer, which cannot be had here.
 * It is not a real printer: it listens on 127.0.0.1, appends every byte it receives (other than
 * status queries) to an output file, answers DLE EOT n (n = 1..4) with a status byte built from
 * its state, and opens its drawer on ESC p. Lines typed on its standard input change its state:
 *   cover open | cover closed | paper ok | paper near end | paper empty | offline | online | drawer closed
 *
 * Run: java stubs/printer/standin/PrinterStandIn.java [port, default 9100] [output file, default printer-output.bin]
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final OutputStream output;
    private final Thread acceptor = new Thread(this::accept, "stand-in printer");
    private boolean coverOpen;
    private String paper = "ok";
    private boolean offline;
    private boolean drawerOpen;

    public PrinterStandIn(int port, File outputFile) throws IOException {
        output = new FileOutputStream(outputFile, true);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File outputFile = new File(args.length > 1 ? args[1] : "printer-output.bin");
        PrinterStandIn printer = new PrinterStandIn(port, outputFile);
        System.out.println("stand-in printer on 127.0.0.1:" + port + ", output in " + outputFile);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(printer.command(line));
        }
    }

    /** Applies one line of the standard input and returns the state that follows. */
    public synchronized String command(String line) {
        switch (line.trim().toLowerCase()) {
            case "cover open": coverOpen = true; break;
            case "cover closed": coverOpen = false; break;
            case "paper ok": paper = "ok"; break;
            case "paper near end": paper = "near end"; break;
            case "paper empty": paper = "empty"; break;
            case "offline": offline = true; break;
            case "online": offline = false; break;
            case "drawer closed": drawerOpen = false; break;
            default: return "unknown command: " + line;
        }
        return "cover " + (coverOpen ? "open" : "closed") + ", paper " + paper
                + (offline ? ", offline" : ", online") + ", drawer " + (drawerOpen ? "open" : "closed");
    }

    /** The reply to DLE EOT n, with the bits of the ESC/POS real-time status. */
    private synchronized int status(int n) {
        switch (n) {
            case 1: // printer: bit 2 drawer kick-out connector pin 3 (high while closed), bit 3 offline
                return 0x12 | (drawerOpen ? 0 : 0x04) | (offline ? 0x08 : 0);
            case 2: // offline cause: bit 2 cover open, bit 5 stopped by paper end
                return 0x12 | (coverOpen ? 0x04 : 0) | (paper.equals("empty") ? 0x20 : 0);
            case 4: // paper roll sensor: bits 2-3 near end, bits 5-6 paper end
                return 0x12 | (paper.equals("ok") ? 0 : 0x0C) | (paper.equals("empty") ? 0x60 : 0);
            default:
                return 0x12;
        }
    }

    private synchronized void openDrawer() {
        drawerOpen = true;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "stand-in printer connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream reply = socket.getOutputStream();
            Parser parser = new Parser(reply);
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                synchronized (output) {
                    for (int i = 0; i < n; i++) {
                        parser.receive(buffer[i] & 0xff);
                    }
                    output.flush();
                }
                reply.flush();
            }
        } catch (IOException e) {
            // connection lost
        }
    }

    /** Holds back the bytes that may start DLE EOT n or ESC p m t1 t2 until they are known. */
    private class Parser {
        private final OutputStream reply;
        private final byte[] held = new byte[5];
        private int heldLength;

        Parser(OutputStream reply) {
            this.reply = reply;
        }

        void receive(int b) throws IOException {
            held[heldLength++] = (byte) b;
            boolean query = held[0] == 0x10;
            boolean kick = held[0] == 0x1B;
            if (heldLength == 2 && (query && b != 0x04 || kick && b != 0x70)) {
                // not a command after all: print the first byte and look again at the second
                heldLength = 1;
                print();
                receive(b);
            } else if (query && heldLength == 3) {
                if (b >= 1 && b <= 4) {
                    reply.write(status(b));
                    heldLength = 0;
                } else {
                    print();
                }
            } else if (kick && heldLength == 5) {
                // The drawer opens here whatever m, t1 and t2 are and stays open until "drawer
                // closed" is typed. An ESC/POS printer pulses pin 2 or 5 by m for the times t1 and
                // t2, and the drawer reports its own switch.
                openDrawer();
                print();
            } else if (!query && !kick) {
                print();
            }
        }

        private void print() throws IOException {
            output.write(held, 0, heldLength);
            heldLength = 0;
        }
    }

    /** Returns once the port is free again: the socket is released when the accept thread ends. */
    @Override
    public void close() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        output.close();
    }
}
