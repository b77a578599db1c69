/*
 * Builds a URL query string from name=value pairs joined by "&".
 */
import java.net.URLEncoder;

class HTTPQuery {
  StringBuffer query;
  
  public HTTPQuery() {
    query = new StringBuffer();
  }
  
  public void Add(String parm, String value) {
    if (query.length() > 0)
      query.append("&");
    
    // Both name and value are form-encoded, so Add("a b","x") appends "a+b=x".
    query.append(URLEncoder.encode(parm));
    query.append("=");
    query.append(URLEncoder.encode(value));
  }
  
  String getQuery() {
    return query.toString();
  }
  
}
