/*
 * A stand-in for the ERP server that the app talks to, replacing the real ERP, which can't be had
 * here. One HTTPS server on port 443 answers erp.company.example (the API), erp.fleetcourier.example
 * (the workbench: /mobile, and the API with the same session cookie) and erp.driver-updates.example
 * (release manifest and APK), routed by the Host header. Accounts, tasks and files are loaded from
 * stubs/erp/data.json at start; state is kept in memory. Plain JDK only, with a tiny JSON reader and
 * writer, so `java stubs/erp/ErpServer.java` runs it alone from the project root.
 */
package erp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked","rawtypes"})
public final class ErpServer{
static final List<String> STAGES=List.of("assigned","accepted","started","picked_up","at_dock","delivered","completed");
static final String JSON="application/json; charset=utf-8";
static boolean started;static int seq;
static Map D,REV;static List<Map> tasks,files,events;
/** Token to session object. */
static final Map<String,Map> SESS=new HashMap<>();
/** requestId to the first answer {status, type, bytes}. */
static final Map<Object,Object[]> DONE=new HashMap<>();
/** Update host path to file bytes. */
static final Map<String,byte[]> DL=new HashMap<>();

public static void main(String[] a)throws Exception{start();System.out.println("ERP stand-in listening on https://0.0.0.0:443 (erp.company.example, erp.fleetcourier.example, erp.driver-updates.example)");}

/** Starts once per class; a taken port (the server already runs in this JVM or another process) is not an error. */
public static synchronized void start()throws Exception{
 if(started)return;
 D=(Map)new J(Files.readString(Path.of("stubs/erp/data.json"))).v();REV=(Map)D.get("revisions");tasks=(List)D.get("tasks");files=(List)D.get("files");events=(List)D.get("events");
 for(Map f:files)f.put("bytes",f.containsKey("base64")?Base64.getDecoder().decode((String)f.remove("base64")):((String)f.remove("text")).getBytes(UTF_8));
 byte[] manifest=Files.readAllBytes(Path.of("stubs/erp/android-release.json"));String apk=(String)((Map)new J(new String(manifest,UTF_8)).v()).get("url");apk=apk.substring(apk.lastIndexOf('/')+1);
 DL.put("/downloads/android-release.json",manifest);DL.put("/downloads/"+apk,Files.readAllBytes(Path.of("stubs/erp",apk)));
 char[] pw="changeit".toCharArray();KeyStore ks=KeyStore.getInstance("PKCS12");
 try(InputStream in=new FileInputStream(System.getProperty("erp.keystore","target/stub.p12"))){ks.load(in,pw);}
 // SunJSSE is named because Robolectric may put another provider first.
 KeyManagerFactory k=KeyManagerFactory.getInstance("SunX509","SunJSSE");k.init(ks,pw);SSLContext c=SSLContext.getInstance("TLS","SunJSSE");c.init(k.getKeyManagers(),null,null);
 HttpsServer s;try{s=HttpsServer.create(new InetSocketAddress(443),32);}catch(BindException e){started=true;return;}
 s.setHttpsConfigurator(new HttpsConfigurator(c));s.createContext("/",ErpServer::handle);s.setExecutor(Executors.newFixedThreadPool(6));s.start();started=true;
}

static void handle(HttpExchange x)throws IOException{
 Object[] r;try{byte[] in=x.getRequestBody().readAllBytes();synchronized(ErpServer.class){r=route(x,in);}}catch(Exception e){r=err(400,"请求格式错误");}
 byte[] b=(byte[])r[2];x.getResponseHeaders().set("Content-Type",(String)r[1]);x.sendResponseHeaders((Integer)r[0],b.length>0?b.length:-1);
 try(var out=x.getResponseBody()){out.write(b);}
}

static Object[] route(HttpExchange x,byte[] in)throws Exception{
 String h=Objects.toString(x.getRequestHeaders().getFirst("Host"),"").replaceAll(":\\d+$","").toLowerCase(Locale.ROOT),p=x.getRequestURI().getPath(),k=x.getRequestMethod()+" "+p;
 Map<String,String> q=query(x.getRequestURI().getRawQuery());
 if(h.equals("erp.driver-updates.example")){byte[] b=k.startsWith("GET ")?DL.get(p):null;return b==null?err(404,"未找到"):new Object[]{200,p.endsWith(".json")?"application/json":"application/vnd.android.package-archive",b};}
 if(!h.equals("erp.company.example")&&!h.equals("erp.fleetcourier.example"))return err(404,"未找到");
 Map s=SESS.get(cookie(x));
 if(h.equals("erp.fleetcourier.example")&&k.equals("GET /mobile"))return new Object[]{200,"text/html; charset=utf-8",("<!doctype html><html><head><meta charset=\"utf-8\"><title>Workbench</title></head><body><h1>Workbench</h1><p>"+(s==null?"Not signed in":"Signed in as "+s.get("email"))+"</p></body></html>").getBytes(UTF_8)};
 if(!p.startsWith("/api/"))return err(404,"未找到");
 if(k.equals("POST /api/auth/login")){
  Map b=(Map)new J(new String(in,UTF_8)).v();String e=Objects.toString(b.get("email"),"").trim().toLowerCase(Locale.ROOT);
  for(Map a:(List<Map>)D.get("accounts"))if(a.get("email").equals(e)&&a.get("password").equals(b.get("password"))){
   String t=UUID.randomUUID().toString();SESS.put(t,(Map)a.get("session"));x.getResponseHeaders().add("Set-Cookie","fleet_session="+t+"; Path=/; HttpOnly; Secure");return js(200,a.get("session"));}
  return err(401,"邮箱或密码错误");}
 if(s==null)return err(401,"登录已失效，请重新登录");
 String org=(String)((Map)s.get("org")).get("id");Map mem=(Map)s.get("membership");
 if(k.equals("POST /api/auth/logout")){SESS.remove(cookie(x));return js(200,m("ok",true));}
 if(k.equals("GET /api/session"))return js(200,s);
 if(k.equals("GET /api/portal")){
  if(!org.equals(q.get("org")))return err(403,"无权访问该组织");
  List<Map> ts=new ArrayList<>(),fs=new ArrayList<>(),ev=new ArrayList<>();Set<Object> ids=new HashSet<>();
  for(Map t:tasks)if(org.equals(t.get("orgId"))&&(!"driver".equals(mem.get("role"))||mem.get("driverId").equals(t.get("driverId")))){ts.add(t);ids.add(t.get("id"));}
  for(Map f:files)if(ids.contains(f.get("target_id")))fs.add(m("id",f.get("id"),"scope",f.get("scope"),"target_id",f.get("target_id"),"kind",f.get("kind")));
  for(Map e:events)if(ids.contains(e.get("orderId")))ev.add(e);
  return js(200,m("revision",REV.get(org),"tasks",ts,"files",fs,"events",ev));}
 if(k.equals("POST /api/portal")){
  Map b=(Map)new J(new String(in,UTF_8)).v();Object id=b.get("requestId");
  if(id!=null&&DONE.containsKey(id))return DONE.get(id);
  Object[] r=mutate(b,org);if(id!=null)DONE.put(id,r);return r;}
 if(k.equals("POST /api/portal/files"))return upload(x,in);
 if(k.equals("GET /api/portal/files")){for(Map f:files)if(f.get("id").equals(q.get("id")))return new Object[]{200,f.get("type"),f.get("bytes")};return err(404,"文件不存在");}
 return err(404,"未找到");
}

/** The task moves to Flow.next's stage ("handover" accepts a handover) when the revisions are current. */
static Object[] mutate(Map b,String org){
 if(!org.equals(b.get("orgId")))return err(403,"无权访问该组织");
 Map t=null;for(Map o:tasks)if(o.get("id").equals(b.get("id"))&&org.equals(o.get("orgId")))t=o;
 if(t==null)return err(404,"任务不存在");
 if(!eq(b.get("revision"),REV.get(org))||!eq(b.get("expectedAssignmentRevision"),t.get("assignmentRevision"))||!eq(b.get("expectedAddressRevision"),t.get("addressRevision"))||!eq(b.get("expectedTrailerRevision"),t.get("trailerRevision")))return err(409,"任务已更新，请刷新后重试");
 int i=STAGES.indexOf(t.get("status"));String n=Boolean.TRUE.equals(t.get("reassignPending"))?"":Boolean.TRUE.equals(t.get("handoverAwaitingAcceptance"))?"handover":i>=0&&i<6?STAGES.get(i+1):"";
 if(n.isEmpty()||!n.equals(b.get("action")))return err(409,"任务状态已变化，请刷新后重试");
 if(n.equals("handover")){t.put("handoverAwaitingAcceptance",false);t.put("assignmentRevision",((Number)t.get("assignmentRevision")).longValue()+1);}
 else{t.put("status",n);if(b.containsKey("mileage"))t.put("mileage",b.get("mileage"));}
 REV.put(org,((Number)REV.get(org)).longValue()+1);return js(200,m("ok",true,"revision",REV.get(org)));
}

/** Multipart parts scope, target, kind and file (with its Content-Type), as Api.upload writes them. */
static Object[] upload(HttpExchange x,byte[] in){
 Matcher bm=Pattern.compile("boundary=\"?([^\";]+)").matcher(Objects.toString(x.getRequestHeaders().getFirst("Content-Type"),""));
 Map<String,String> f=new HashMap<>();byte[] data=null;String type="application/octet-stream";
 if(bm.find())for(String part:new String(in,ISO_8859_1).split(Pattern.quote("--"+bm.group(1)))){
  int e=part.indexOf("\r\n\r\n");Matcher nm=Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(e<0?"":part.substring(0,e));if(!nm.find())continue;
  String v=part.substring(e+4);v=v.endsWith("\r\n")?v.substring(0,v.length()-2):v;
  if(!nm.group(1).equals("file")){f.put(nm.group(1),new String(v.getBytes(ISO_8859_1),UTF_8));continue;}
  data=v.getBytes(ISO_8859_1);Matcher tm=Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(part.substring(0,e));if(tm.find())type=tm.group(1).trim();}
 if(data==null||data.length==0)return err(400,"文件为空");
 String id="upload-"+(++seq);files.add(m("id",id,"scope",f.get("scope"),"target_id",f.get("target"),"kind",f.get("kind"),"type",type,"bytes",data));
 return js(200,m("ok",true,"id",id));
}

static String cookie(HttpExchange x){for(String h:x.getRequestHeaders().getOrDefault("Cookie",List.of()))for(String c:h.split(";"))if(c.trim().startsWith("fleet_session="))return c.trim().substring(14);return "";}
static Map<String,String> query(String r){Map<String,String> q=new HashMap<>();if(r!=null)for(String p:r.split("&")){int e=p.indexOf('=');q.put(URLDecoder.decode(e<0?p:p.substring(0,e),UTF_8),URLDecoder.decode(e<0?"":p.substring(e+1),UTF_8));}return q;}
static boolean eq(Object a,Object b){return a instanceof Number&&b instanceof Number&&((Number)a).longValue()==((Number)b).longValue();}
static Map m(Object... kv){Map o=new LinkedHashMap();for(int i=0;i<kv.length;i+=2)o.put(kv[i],kv[i+1]);return o;}
static Object[] js(int code,Object o){return new Object[]{code,JSON,w(o).getBytes(UTF_8)};}
static Object[] err(int code,String text){return js(code,m("error",text));}

/** JSON text of maps, lists, strings, numbers, booleans and null; byte[] entries are left out. */
static String w(Object o){
 if(o instanceof Map){StringJoiner j=new StringJoiner(",","{","}");for(Map.Entry e:((Map<?,?>)o).entrySet())if(!(e.getValue() instanceof byte[]))j.add(w(""+e.getKey())+":"+w(e.getValue()));return j.toString();}
 if(o instanceof List){StringJoiner j=new StringJoiner(",","[","]");for(Object v:(List)o)j.add(w(v));return j.toString();}
 if(!(o instanceof String))return String.valueOf(o);
 StringBuilder b=new StringBuilder("\"");for(char c:((String)o).toCharArray())b.append(c=='"'||c=='\\'?"\\"+c:c<32?String.format("\\u%04x",(int)c):String.valueOf(c));return b.append('"').toString();
}

/** Reads JSON into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
static final class J{
 final String s;int i;J(String s){this.s=s;}
 char ws(){while(Character.isWhitespace(s.charAt(i)))i++;return s.charAt(i);}
 Object v(){char c=ws();
  if(c=='{'){Map o=new LinkedHashMap();i++;if(ws()=='}'){i++;return o;}for(;;){ws();String k=str();ws();i++;o.put(k,v());if(ws()!=','){i++;return o;}i++;}}
  if(c=='['){List l=new ArrayList();i++;if(ws()==']'){i++;return l;}for(;;){l.add(v());if(ws()!=','){i++;return l;}i++;}}
  if(c=='"')return str();
  for(Object o:new Object[]{true,false,null})if(s.startsWith(""+o,i)){i+=(""+o).length();return o;}
  int b=i;while(i<s.length()&&"+-.eE0123456789".indexOf(s.charAt(i))>=0)i++;String n=s.substring(b,i);
  return n.matches("-?\\d+")?(Object)Long.parseLong(n):(Object)Double.parseDouble(n);}
 String str(){StringBuilder b=new StringBuilder();i++;
  for(char c;(c=s.charAt(i++))!='"';)if(c!='\\')b.append(c);else{c=s.charAt(i++);b.append(c=='u'?(char)Integer.parseInt(s.substring(i,i+=4),16):c=='n'?'\n':c=='t'?'\t':c=='r'?'\r':c=='b'?'\b':c=='f'?'\f':c);}
  return b.toString();}
}
}
