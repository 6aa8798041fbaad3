/*
 * Maps input text, named as XML, to a response string.
 */
package client.interf;

public interface IRequestHandlerServer
{
    public String processInput(String xmlInput);
}
