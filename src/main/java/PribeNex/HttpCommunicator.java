package PribeNex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import unnamed.SmsConnection;

public class HttpCommunicator{
    private RequestWorker worker;
    private volatile boolean running;
    protected static boolean useProxy;
    private Vector pending;
    private int maxPending;
    private int[] lock;

    public HttpCommunicator() {
    }

    public HttpCommunicator(int maxPending) {
        this.running = true;
        this.lock = new int[0];
        this.maxPending = maxPending;
        this.pending = new Vector(this.maxPending);
        this.worker = new RequestWorker(this);
        this.worker.setPriority(Thread.NORM_PRIORITY);
        this.worker.start();
    }

    private synchronized void setUseProxy(boolean flag) {
        useProxy = flag;
    }

    public void enqueue(HttpRequest httprequest) {
        int[] monitor = this.lock;
        synchronized(monitor) {
            if(this.pending.size() < this.maxPending) {
                this.pending.addElement(httprequest);
                this.lock.notifyAll();
            }
        }
    }

    public void cancelAll() {
        Util.logDebug("Corwin", "cancel all connection !");
        int[] monitor = this.lock;
        synchronized(monitor) {
            this.pending.removeAllElements();
            this.lock.notifyAll();
        }
        this.worker.cancelled = true;
    }

    public static boolean equalsIgnoreCase(String s, String s1) {
        if(s != null && s1 != null && s.length() == s1.length()) {
            int length = s.length();
            char first[] = s.toCharArray();
            int i = 0;
            char second[] = s1.toCharArray();
            int j = 0;
            if(0L <= (long)s.length() - (long)length && 0L <= (long)s1.length() - (long)length) {
                while(length-- > 0) {
                    char left = first[i++];
                    char right = second[j++];
                    if(left != right) {
                        char upperLeft = Character.toUpperCase(left);
                        char upperRight = Character.toUpperCase(right);
                        if(upperLeft != upperRight && Character.toLowerCase(upperLeft) != Character.toLowerCase(upperRight)) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String trim(String s) {
        int i = s.length();
        int j = 0;
        char chars[] = s.toCharArray();
        for(; j < i && chars[((0) + (j))] <= ' '; j++);
        for(; j < i && chars[((0) + (i)) - 1] <= ' '; i--);
        return j > 0 || i < s.length() ? s.substring(j, i) : s;
    }

    static boolean isRunning(HttpCommunicator httpcommunicator) {
        return httpcommunicator.running;
    }

    static int[] getLock(HttpCommunicator httpcommunicator) {
        return httpcommunicator.lock;
    }

    static Vector getPending(HttpCommunicator httpcommunicator) {
        return httpcommunicator.pending;
    }

    static void runRequest(HttpCommunicator httpcommunicator, HttpRequest httprequest, RequestWorker requestworker, boolean flag) {
        HttpRequest request = new HttpRequest(null, null, null);
        ResponseHandler responsehandler = httprequest.getHandler();
        HttpConnection connection = null;
        DataInputStream datainputstream = null;
        OutputStream outputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        String s = "";
        boolean failed = false;
        boolean proxy = useProxy;
        boolean retried = false;
        int code = -1;
        try {
            int redirects = 0;
            while(true) {
                String url = httprequest.url;
                HttpConnection connection1;
                if(proxy) {
                    // Send the request to the gateway and name the real host in X-Online-Host
                    int prefixLength = "http://".length();
                    int slash = url.indexOf('/', prefixLength);
                    String host;
                    String path;
                    if(slash < 0) {
                        host = url.substring(prefixLength);
                        path = "";
                    } else {
                        host = url.substring(prefixLength, slash);
                        path = url.substring(slash);
                    }
                    String proxyUrl = new StringBuffer().append(Config.gatewayUrl).append(path).toString();
                    SmsConnection smsConnection = new SmsConnection();
                    Connection opened;
                    if (proxyUrl.startsWith("sms")) {
                        opened = smsConnection;
                    }else {
                        opened = Connector.open(proxyUrl);
                    }
                    connection1 = (HttpConnection)opened;
                    connection1.setRequestProperty("X-Online-Host", host);
                } else {
                    SmsConnection smsConnection = new SmsConnection();
                    Connection opened;
                    if (url.startsWith("sms")) {
                        opened = smsConnection;
                    }else {
                        opened = Connector.open(url);
                    }
                    connection1 = (HttpConnection)opened;
                }

                connection1.setRequestMethod(httprequest.getMethod());
                connection1.setRequestProperty("Q-UA", NetworkManager.userAgent);
                connection1.setRequestProperty("screen", NetworkManager.screenInfo);
                connection1.setRequestProperty("bigchar", NetworkManager.bigCharSize);
                connection1.setRequestProperty("midchar", NetworkManager.midCharSize);
                connection1.setRequestProperty("smlchar", NetworkManager.smallCharSize);
                connection = connection1;
                if(httprequest.getMethod().equals("POST")) {
                    byte body[] = httprequest.getBody();
                    connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                    outputstream = ((OutputConnection)connection).openOutputStream();
                    outputstream.write(body);
                }

                try {
                    if(NetworkManager.userAgent.indexOf("wtk") > 0) {
                        Thread.sleep(3000L);
                    }
                    code = connection.getResponseCode();
                    if(requestworker.cancelled) {
                        return;
                    }
                } catch(Throwable throwable) {
                    // On the first failure switch the proxy mode and try once more
                    if(!retried) {
                        proxy = !proxy;
                        retried = true;
                        try {
                            if(outputstream != null)
                                outputstream.close();
                            if(connection != null)
                                connection.close();
                            Thread.sleep(80L);
                        } catch(Throwable ignored) { }
                        continue;
                    }
                    throw throwable;
                }
                Util.logDebug("Corwin", "Connect to server sucessful");
                if((code == 302 || code == 301) && redirects < 16) {
                    Util.logDebug("Corwin", "Get the server code need to change other link");
                    String location = connection.getHeaderField("Location");
                    if(location == null) {
                        throw new IOException("Redirect failed!");
                    }
                    try {
                        if(outputstream != null)
                            outputstream.close();
                        if(connection != null) {
                            connection.close();
                        }
                        Thread.sleep(80L);
                    } catch(Throwable ignored) { }
                    httprequest.url = location;
                    httprequest.setMethod("GET");
                    retried = true;
                    redirects++;
                    continue;
                }
                if(code != 200 && code != 206) {
                    failed = true;
                    s = new StringBuffer().append("Response code: ").append(code).append(" ").append(connection.getResponseMessage()).toString();
                    break;
                }
                Util.logDebug("Corwin", "Connect to HTTP server OK, begin to get server data");
                datainputstream = ((InputConnection)connection).openDataInputStream();
                boolean overLimit = false;
                bytearrayoutputstream = new ByteArrayOutputStream();
                byte buffer[] = new byte[1024];
                while(true) {
                    int read;
                    if((read = datainputstream.read(buffer)) > 0) {
                        httprequest.bytesRead += read;
                        if(httprequest.bytesRead < 0x64000L) {
                            if(httpcommunicator.running && !requestworker.cancelled) {
                                bytearrayoutputstream.write(buffer, 0, read);
                                continue;
                            }
                            Util.logDebug("Corwin", "User cancel to Connect to server, get data OUT!");
                            throw new IOException("HttpCommunicator closed or msg caceled!");
                        }
                        overLimit = true;
                    }
                    break;
                }
                bytearrayoutputstream.flush();
                byte data[] = bytearrayoutputstream.toByteArray();
                if(overLimit) {
                    failed = true;
                    s = "the package is over max limit";
                } else {
                    request.setData(data);
                }
                Util.logDebug("Corwin", "======= Finish get the server data =======");
                break;
            }
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            failed = true;
            code = 16842754;
            s = new StringBuffer().append("IllegalArgumentException: ").append(illegalargumentexception.getMessage()).toString();
            request.setErrorMessage("????l??????????, ???????????????????!");
        }
        catch(ConnectionNotFoundException connectionnotfoundexception)
        {
            failed = true;
            code = 16842753;
            s = new StringBuffer().append("ConnectionNotFoundException: ").append(connectionnotfoundexception.getMessage()).toString();
            request.setErrorMessage("?????????????l??, ?????????!");
        }
        catch(IOException ioexception)
        {
            if (!requestworker.cancelled) {
                failed = true;
                code = 16777216;
                s = new StringBuffer().append("IOException: ").append(ioexception.getMessage()).toString();
                request.setErrorMessage("???????, ?????????!, ?????????");
            }
        }
        catch(SecurityException securityexception)
        {
            failed = true;
            code = 16842755;
            s = new StringBuffer().append("SecurityException: ").append(securityexception.getMessage()).toString();
            request.setErrorMessage("???l?????, ??????????!");
        }
        catch(Throwable throwable)
        {
            failed = true;
            code = 16777216;
            s = new StringBuffer().append("Throwable: ").append(throwable.getMessage()).toString();
            request.setErrorMessage("???l????\u03b4?????, ??????????!");
        }
        finally
        {
            if(bytearrayoutputstream != null) try {
                bytearrayoutputstream.close();
            } catch(IOException ignored) { }
            if(datainputstream != null) try {
                datainputstream.close();
            } catch(IOException ignored) { }
            if(outputstream != null) try {
                outputstream.close();
            } catch(IOException ignored) { }
            if(connection != null) try {
                connection.close();
            } catch(IOException ignored) { }
        }
        if(failed) {
            try {
                request.setDebugInfo(s);
                request.errorCode = code;
                responsehandler.onError(request);
                return;
            }
            catch(Throwable throwable) {
                throwable.printStackTrace();
            }
            return;
        }
        if(useProxy != proxy)
            httpcommunicator.setUseProxy(proxy);
        try {
            if(!requestworker.cancelled)
                responsehandler.onSuccess(request);
        }
        catch(Throwable throwable) {
            throwable.printStackTrace();
        }
    }


}
