/*
 * Gson-filled record; ModuleId refers to a MetadataModule's Id.
 */
package com.appyet.metadata;

/** A configured feed of module ModuleId; seeded as a Feed row. */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid, Title, Link, ImageLink;
    public boolean IsAllowDelete;
}
