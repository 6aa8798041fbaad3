/*
 * Maps one input string to a response string.
 */
package client.interf;

public interface IRequestHandlerClient
{
    public String processInput(String input);
}
