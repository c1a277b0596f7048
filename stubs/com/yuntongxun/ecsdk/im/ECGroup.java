// Stand-in for the Yuntongxun IM SDK's ECGroup: a chat group as created by the app and as the stub cloud describes it.
package com.yuntongxun.ecsdk.im;

public class ECGroup {

    public enum Scope {
        TEMP
    }

    public enum Permission {
        PRIVATE
    }

    private String groupId;
    private String name;
    private String declare;
    private Scope scope;
    private Permission permission;

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeclare(String declare) {
        this.declare = declare;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }
}
