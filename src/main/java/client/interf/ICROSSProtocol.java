/*
 * Declares how a server response to an HttpRequest is turned into a CROSSHttpResponse. The
 * overloads differ in how the server is addressed: implicitly, through an int selector, by one IP
 * and port, or by IPv6- and IPv4-named addresses with a port. All take a parent JFrame, a
 * thread-dump flag, a Runnable and an ISystemCheck, and handle and setMsgValue accept error and
 * message values.
 */
package client.interf;

import CROSS.client.CROSSHttpResponse;
import CROSS.http.HttpRequest;

import javax.swing.JFrame;

public interface ICROSSProtocol
{
	public CROSSHttpResponse processServerResponse(HttpRequest rq, JFrame jFrameParent, boolean bNoThreadDumps, Runnable rerunIfOnCredsPassback_, ISystemCheck implSysCheck, boolean localTestFieldReqStage, boolean bForceUI);
	public CROSSHttpResponse processServerResponse(int saveandsendserver, HttpRequest rq, JFrame jFrameParent, boolean bNoThreadDumps, Runnable rerunIfOnCredsPassback_, ISystemCheck implSysCheck, boolean localTestFieldReqStage, boolean bForceUI);

	public CROSSHttpResponse processServerResponse(String serverIP, int serverPort, HttpRequest rq, JFrame jFrameParent, boolean bNoThreadDumps, Runnable rerunIfOnCredsPassback_, ISystemCheck implSysCheck, boolean localTestFieldReqStage, boolean bForceUI);
	/**
	 * Unlike the other overloads, this one takes no localTestFieldReqStage or bForceUI flag.
	 */
	public CROSSHttpResponse processServerResponse(String server6IP, String server4IP, int serverPort, HttpRequest rq, JFrame jFrameParent, boolean bNoThreadDumps, Runnable rerunIfOnCredsPassback_, ISystemCheck implSysCheck);
	public CROSSHttpResponse processServerResponse(String serverIP, String server6IP, int port, HttpRequest rq, JFrame jFrameParent, boolean bNoThreadDumps, Runnable rerunIfOnCredsPassback_, ISystemCheck implSysCheck, boolean localTestFieldReqStage, boolean bForceUI);

	/**
	 * Receives an error code together with a user message and a fault code string.
	 */
	public void handle(int errCode, String userMessage, String sFaultCode);
	public void setMsgValue(String dialog, String user);
}//class ICROSSProtocol
