package calrevik.jspapi.bean;

import java.util.List;

import calrevik.client.BasicClient;
import calrevik.client.ClientException;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.data.Query;
import calrevik.services.query.WrapperBridge;

/**
 * Simple bridge to BasicClient
 * 
 */
class ClientBridge  implements WrapperBridge {
  // client to forward requests to.
  private BasicClient client;

  /**
   * The client is stored as given and not checked; with a null client every forwarding method
   * throws NullPointerException instead of ClientException.
   */
  public ClientBridge(BasicClient client) {
    setClient(client);
  }

  public void setClient(BasicClient client) {
    this.client = client;
  }

  public BasicClient getClient() {
    return client;
  }

  /**
   * Create a new query. Wrapper to the client createQuery method.
   * 
   * @throws ClientException
   */
  public EditableQuery createQuery() throws ClientException {
    // The query service is fetched from the client on every call, so a client replaced through
    // setClient is used from the next call on.
    return client.getQueryService().createQuery();
  }

  /**
   * Get a domain. Wrapper to the client getDomain method.
   * 
   * @param domainName
   * @throws ClientException
   */
  public Domain getDomain(String domainName) throws ClientException {
    return client.getQueryService().getDomain(domainName);
  }

  /**
   * Get the value of a client property.
   * 
   * @param property
   * @throws ClientException
   */
  public String getClientProperty(String property) throws ClientException {
    return client.getQueryService().getClientProperty(property);
  }

  /**
   * Send a request to the backends.
   * 
   * @param q
   *          the query
   * @throws ClientException
   */
  public List search(Query q, int message) throws ClientException {
    // The int is passed through unchanged; its meaning is defined by the query service.
    return client.getQueryService().search(q, message);
  }

  /**
   * Send a message to the backends.
   * 
   * @param q
   *          the query
   * @param message
   *          content of the request
   * @param messageCode
   *          type of the request
   * @throws ClientException
   */
  public List search(Query q, String message, int messageCode) throws ClientException {
    return client.getQueryService().search(q, message, messageCode);
  }

}
