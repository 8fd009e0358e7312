/*
 * Exposes GET /suggest/search and /suggest/refresh as plain text, passing both calls to the shared
 * suggester that the daemon creates in start.
 */
package ca.ixlazo;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/suggest")

public class SuggestResource
{

    @GET
    @Path("search")
    @Produces("text/plain")
    public String search(@QueryParam("q") String q, @QueryParam("n") @DefaultValue("10") int n)
    {
        // Rejected input is returned as ordinary response text, in the same tag form that the
        // suggester uses.
        if(q == null)
        {
            return "<error>q is null</error>";
        }
        else if(q.isEmpty())
        {
            return "<error>q is empty</error>";
        }
        else if(n <= 0)
        {
            return "<error>Bad value for n</error>";
        }
        return SuggestServerDaemon.suggester.lookup(q, n);
    }


    @GET
    @Path("refresh")
    @Produces("text/plain")
    public String buildSuggestions()
    {
        // Blocks until the rebuild ends and returns OK even if it failed, because the rebuild only
        // logs its errors.
        SuggestServerDaemon.suggester.buildSuggestions();
        return "OK";
    }
}
