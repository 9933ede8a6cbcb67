/*
 * Holds stateless helpers that read server JSON for the driver task workflow. They cover the fixed
 * stage order, display labels, the photo kinds each stage requires or allows, and photo counts
 * plus missing or deferred kinds taken from a task detail's files and events. They also check
 * roles and permissions on a session object and parse mileage and money input. The stage returned
 * by next drives required, counter and missing.
 */
package com.melravo.driver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Flow{
/**
 * Order matters: next moves to index+1, and completed at index 6 is last.
 */
static final String[] STAGES={"assigned","accepted","started","picked_up","at_dock","delivered","completed"};
/**
 * Filled once by the static block below. It covers stages, cancelled, photo kinds and repair
 * statuses.
 */
static final Map<String,String> LABELS=new HashMap<>();
static{for(String[] p:new String[][]{{"assigned","待接单"},{"accepted","待出发"},{"started","运输中"},{"picked_up","已提货"},{"at_dock","已到 Dock"},{"delivered","已卸货"},{"completed","已完成"},{"cancelled","已取消"},{"container","柜号照片"},{"cargo","货物照片"},{"seal","Seal 照片"},{"dock","Dock 照片"},{"empty","空柜照片"},{"pod","货单 / POD"},{"return","还柜照片"},{"note_photo","备注照片"},{"bol","货单 / BOL"},{"packing","Packing List"},{"reported","待处理"},{"processing","处理中"},{"fault","故障照片"},{"repair_photo","维修照片"},{"pump","油枪照片"},{"receipt","油票照片"},{"door","开门照"},{"spot","上口照"},{"delivery_seal","封条照片"},{"dock_move","挪口"},{"drop_handover","甩柜交接照"},{"return_eir","回程柜 / 还柜 EIR 照"}}) LABELS.put(p[0],p[1]);}
static final String[] DELIVERY_OPTIONAL={"door","spot","delivery_seal","dock_move"};
/**
 * payment_proof is special-cased, unknown keys come back unchanged, and a null key throws.
 */
static String label(String k){return k.equals("payment_proof")?"付款凭证":LABELS.containsKey(k)?LABELS.get(k):k;}
// The stage that follows the task's current status, "handover" while a handover awaits acceptance, or "" when none
static String next(JSONObject o){if(o.optBoolean("reassignPending"))return "";if(o.optBoolean("handoverAwaitingAcceptance"))return "handover";int i=Arrays.asList(STAGES).indexOf(o.optString("status"));return i>=0&&i<6?STAGES[i+1]:"";}
/**
 * Keyed by the stage next returns. Any other value, including "", falls to the view label.
 */
static String actionLabel(String s){switch(s){case "accepted":return "确认接单";case "started":return "保存里程，开始运输";case "picked_up":return "确认完成提货";case "at_dock":return "确认到达 Dock";case "delivered":return "确认完成卸货";case "completed":return "保存里程，完成还柜";case "handover":return "确认接替任务";default:return "查看任务";}}
/**
 * Keyed by the stage being entered. Example: a task in started moves to picked_up and needs
 * container, cargo and seal. Unknown stages need nothing.
 */
static String[] required(String status){switch(status){case "picked_up":return new String[]{"container","cargo","seal"};case "at_dock":return new String[]{"dock"};case "delivered":return new String[]{"empty","pod"};case "completed":return new String[]{"return"};default:return new String[0];}}
/**
 * Returns a clone so callers cannot alter the shared array. The same kinds apply to at_dock and
 * delivered.
 */
static String[] optional(String status){return status.equals("delivered")||status.equals("at_dock")?DELIVERY_OPTIONAL.clone():new String[0];}
/**
 * Prefers trailerNumber and treats blank or the literal text "null" as absent before falling back
 * to container, then to a dash.
 */
static String container(JSONObject o){String v=o.optString("trailerNumber","").trim();if(v.isEmpty()||v.equals("null"))v=o.optString("container","").trim();return v.isEmpty()||v.equals("null")?"—":v;}
/**
 * Counts order-scoped files for this target id, excluding kinds that start with "note", such as
 * note_photo.
 */
static int photoCount(JSONObject detail,String id){int count=0;for(JSONObject f:rows(detail,"files"))if("order".equals(f.optString("scope"))&&id.equals(f.optString("target_id"))&&!f.optString("kind").startsWith("note"))count++;return count;}
/**
 * Example: next is picked_up and container and seal exist, so done is 2 of 3 and there is no check
 * mark; the mark appears only at 3/3.
 */
static String counter(JSONObject detail,JSONObject task){String[]need=required(next(task));int done=0;for(String kind:need)if(hasFile(detail,task.optString("id"),kind))done++;String text="照片 · 已拍 "+photoCount(detail,task.optString("id"))+" 张";if(need.length==0)return text;return text+"\n本节点必拍 "+done+"/"+need.length+(done==need.length?" ✓":"");}
/**
 * A missing key or non-object entries yield an empty or shorter list, never null.
 */
static List<JSONObject> rows(JSONObject source,String key){List<JSONObject> out=new ArrayList<>();JSONArray rows=source.optJSONArray(key);if(rows!=null)for(int i=0;i<rows.length();i++)if(rows.optJSONObject(i)!=null)out.add(rows.optJSONObject(i));return out;}
/**
 * True only for a non-superAdmin active driver membership with a non-empty driverId in a fleet or
 * operator org.
 */
static boolean driver(JSONObject session){JSONObject m=session.optJSONObject("membership"),org=session.optJSONObject("org");return !session.optBoolean("superAdmin")&&m!=null&&org!=null&&"driver".equals(m.optString("role"))&&"active".equals(m.optString("status"))&&!m.optString("driverId").isEmpty()&&Arrays.asList("fleet","operator").contains(org.optString("kind"));}
/**
 * superAdmin overrides everything. Otherwise the membership must be active and list the exact
 * permission string.
 */
static boolean permission(JSONObject session,String wanted){if(session.optBoolean("superAdmin"))return true;JSONObject m=session.optJSONObject("membership");if(m==null||!"active".equals(m.optString("status")))return false;JSONArray values=m.optJSONArray("permissions");if(values!=null)for(int i=0;i<values.length();i++)if(wanted.equals(values.optString(i)))return true;return false;}
/**
 * Drivers are excluded even with the repairs permission. Shop orgs qualify here, unlike in driver.
 */
static boolean mechanic(JSONObject session){JSONObject org=session.optJSONObject("org");return !driver(session)&&org!=null&&Arrays.asList("fleet","operator","shop").contains(org.optString("kind"))&&permission(session,"repairs");}
/**
 * Uses the same matching as photoCount but requires an exact kind, and one file is enough.
 */
static boolean hasFile(JSONObject detail,String id,String kind){for(JSONObject f:rows(detail,"files"))if("order".equals(f.optString("scope"))&&id.equals(f.optString("target_id"))&&kind.equals(f.optString("kind")))return true;return false;}
/**
 * Keeps the order of required.
 */
static List<String> missing(JSONObject detail,JSONObject task){List<String> out=new ArrayList<>();for(String kind:required(next(task)))if(!hasFile(detail,task.optString("id"),kind))out.add(kind);return out;}
/**
 * Gathers kinds listed in any event of this order that still have no file. The LinkedHashSet
 * removes duplicates and keeps first-seen order.
 */
static Set<String> deferred(JSONObject detail,String id){Set<String> out=new LinkedHashSet<>();for(JSONObject e:rows(detail,"events")){if(!id.equals(e.optString("orderId")))continue;JSONArray kinds=e.optJSONArray("deferredPhotoKinds");if(kinds!=null)for(int i=0;i<kinds.length();i++)if(!hasFile(detail,id,kinds.optString(i)))out.add(kinds.optString(i));}return out;}
/**
 * A missing capabilities object or key counts as false.
 */
static boolean capability(JSONObject session,String key){JSONObject caps=session.optJSONObject("capabilities");return caps!=null&&caps.optBoolean(key);}
/**
 * Throws if id is missing. Absent revisions default to 0 under the expected… keys.
 */
static JSONObject revisions(JSONObject task)throws JSONException{return new JSONObject().put("id",task.getString("id")).put("expectedAssignmentRevision",task.optInt("assignmentRevision")).put("expectedAddressRevision",task.optInt("addressRevision")).put("expectedTrailerRevision",task.optInt("trailerRevision"));}
/**
 * Accepts 1–8 digits capped at 10,000,000, so "99999999" passes the pattern but throws. Leading
 * zeros are allowed.
 */
static long mileage(String value)throws Exception{if(!value.matches("[0-9]{1,8}")||Long.parseLong(value)>10_000_000L)throw new Exception("请输入有效的整数仪表里程（miles）");return Long.parseLong(value);}
/**
 * "12.5" gives 1250 and "0.05" gives 5. The pattern forbids signs and more than two decimals, so
 * longValueExact always has an integer to return.
 */
static long cents(String value)throws Exception{if(!value.matches("[0-9]{1,8}(\\.[0-9]{1,2})?"))throw new Exception("金额应为非负数字，最多两位小数");return new BigDecimal(value).movePointRight(2).longValueExact();}
}
