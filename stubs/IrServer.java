/*
 * Stand-in for the analysis server's status endpoint, which cannot be had here; it is not that
 * server. It takes POST /ir/rest/wsVerRest/updateAnalysisStatus on localhost, parses the body as
 * JSON, prints the status it holds and answers 200; a body that is not a JSON object gets 400.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class IrServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		ObjectMapper mapper = new ObjectMapper();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ir/rest/wsVerRest/updateAnalysisStatus", exchange -> {
			int code = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				JsonNode as;
				try {
					as = mapper.readTree(exchange.getRequestBody());
				} catch (JsonProcessingException e) {
					as = null;
				}
				if (as != null && as.isObject()) {
					System.out.println(String.format("status: pid=%s pidStatus=%s dir=%s",
							as.path("pid").asText(), as.path("pidStatus").asText(), as.path("dir").asText()));
					for (JsonNode module : as.path("modules"))
						System.out.println(String.format("  module: name=%s status=%s percentage=%s",
								module.path("name").asText(), module.path("status").asText(), module.path("percentage").asText()));
					code = 200;
				} else {
					System.out.println("rejected a body that is not a JSON object");
					code = 400;
				}
			}
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		System.out.println("IrServer stand-in listening on http://localhost:" + port + "/ir");
	}
}
