package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AlneDex radio server, for dk.galbemex.AlneDexBase: listens on a loopback
 * port, one line a message, tab-separated URL-encoded fields. Each login gets a user id and is
 * told of the users already there; a login with another password than the server's is refused
 * with command error 2002. Every user is told of logins, logouts, channel joins and leaves.
 * Text messages: type 1 to the user nToUserID, type 2 to the sender's channel, type 3 to all.
 * Run: java -cp target/classes stubserver.RadioServer PORT [PASSWORD]
 */
public class RadioServer {

    private final ServerSocket serverSocket;
    private final String password;
    private final List<Client> clients = new ArrayList<>();
    private final Map<String, Integer> channels = new LinkedHashMap<>();
    private int lastUserID;

    private class Client {
        final PrintWriter out;
        int userID;
        String nickname = "";
        String username = "";
        int channelID;

        Client(Socket socket) throws IOException {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(Object... fields) {
            StringBuilder line = new StringBuilder();
            for (Object field : fields) {
                line.append(line.length() == 0 ? "" : "\t").append(URLEncoder.encode(String.valueOf(field), StandardCharsets.UTF_8));
            }
            out.println(line);
        }

        void tell(String event, Client about, int channelID) {
            send(event, about.userID, about.nickname, about.username, channelID);
        }
    }

    public RadioServer(int port, String password) throws IOException {
        this.password = password;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        channels.put("/", 1);
        Thread acceptor = new Thread(this::accept, "RadioServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening and drops every client, who then loses its connection.
     */
    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        List<Socket> sockets = new ArrayList<>();
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread reader = new Thread(() -> serve(socket), "RadioServer client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            client = new Client(socket);
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = URLDecoder.decode(f[i], StandardCharsets.UTF_8);
                }
                System.out.println("RadioServer: " + String.join(" ", f));
                handle(client, f);
            }
        } catch (IOException | RuntimeException e) {
        }
        if (client != null) {
            logout(client);
        }
    }

    private synchronized void handle(Client client, String[] f) {
        String cmdID = f[1];
        if (f[0].equals("LOGIN")) {
            if (password != null && !password.equals(f[4])) {
                client.send("ERROR", cmdID, 2002, "Invalid username or password");
                return;
            }
            client.userID = ++lastUserID;
            client.nickname = f[2];
            client.username = f[3];
            client.send("LOGGEDIN", cmdID, client.userID);
            for (Map.Entry<String, Integer> channel : channels.entrySet()) {
                client.send("CHANNEL", channel.getValue(), channel.getKey());
            }
            for (Client other : clients) {
                client.tell("LOGIN", other, 0);
                if (other.channelID != 0) {
                    client.tell("JOINED", other, other.channelID);
                }
            }
            clients.add(client);
            for (Client other : clients) {
                other.tell("LOGIN", client, 0);
            }
        } else if (f[0].equals("JOIN") && client.userID != 0) {
            String name = f[2].isEmpty() ? "/" : f[2];
            Integer channelID = channels.get(name);
            if (channelID == null) {
                channelID = channels.size() + 1;
                channels.put(name, channelID);
                for (Client other : clients) {
                    other.send("CHANNEL", channelID, name);
                }
            }
            leave(client);
            client.channelID = channelID;
            for (Client other : clients) {
                other.tell("JOINED", client, channelID);
            }
        } else if (f[0].equals("TEXT") && client.userID != 0) {
            int type = Integer.parseInt(f[2]);
            int toUserID = Integer.parseInt(f[3]);
            for (Client other : clients) {
                if ((type == 1 && other.userID == toUserID)
                        || (type == 2 && client.channelID != 0 && other.channelID == client.channelID)
                        || type == 3) {
                    other.send("TEXT", type, client.userID, toUserID, client.channelID, f[5], f[4]);
                }
            }
        }
    }

    private void leave(Client client) {
        if (client.channelID != 0) {
            for (Client other : clients) {
                other.tell("LEFT", client, client.channelID);
            }
            client.channelID = 0;
        }
    }

    private synchronized void logout(Client client) {
        if (clients.remove(client)) {
            leave(client);
            for (Client other : clients) {
                other.tell("LOGOUT", client, 0);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        RadioServer server = new RadioServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("RadioServer listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
