/*
 * Plain holder for one Module table row, filled by DatabaseManager.getModules. For the "FeedGroup"
 * type, Gson parses JsonData into a FeedGroup that names feeds by Guid; other types own their
 * feeds through Feed.ModuleId. IsSubscribed is stored as 1 or 0, and seeded rows start at 1.
 */
package com.appyet.data;

/** A module row (table Module): a tab of the app such as a feed list, podcasts, a query or a feed group. */
public class Module {
    private Long ModuleId;
    private String Guid;
    private String Name;
    private String Type;
    private String Layout;
    private String JsonData;
    private boolean IsSubscribed;

    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long v) { ModuleId = v; }
    public String getGuid() { return Guid; }
    public void setGuid(String v) { Guid = v; }
    public String getName() { return Name; }
    public void setName(String v) { Name = v; }
    public String getType() { return Type; }
    public void setType(String v) { Type = v; }
    public String getLayout() { return Layout; }
    public void setLayout(String v) { Layout = v; }
    public String getJsonData() { return JsonData; }
    public void setJsonData(String v) { JsonData = v; }
    public boolean getIsSubscribed() { return IsSubscribed; }
    public void setIsSubscribed(boolean v) { IsSubscribed = v; }
}
