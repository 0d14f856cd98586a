// Stand-in for Jenkins, which Maven Central does not serve: a refusal, answered 400 with its message.
package hudson.model;

import java.io.IOException;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public class Failure extends RuntimeException implements HttpResponse {

    public Failure(String message) {
        super(message);
    }

    @Override
    public void generateResponse(StaplerRequest req, StaplerResponse rsp, Object node) throws IOException {
        rsp.setStatus(400);
        // Plain text only; Jenkins renders an error page.
        rsp.setContentType("text/plain;charset=UTF-8");
        rsp.getWriter().print(getMessage());
    }
}
