// Stand-in for the chat service's cloud (the IM SDK's server side), served by the stub server under /im/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ImCloud implements HttpHandler {

    public ImCloud(StubServer server) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
