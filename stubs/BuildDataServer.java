// Stand-in for the build data service: on 127.0.0.1:PORT (the argument) it prints each request as
// `METHOD PATH BODY` and answers 200 with no body.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class BuildDataServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(200, -1);
        });
        server.start();
    }
}
