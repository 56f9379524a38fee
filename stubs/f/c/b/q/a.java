// Stand-in for Firebase instance ID (it needs Google's servers): the result of a token request.
package f.c.b.q;

public class a {
    public final String token;

    public a(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
