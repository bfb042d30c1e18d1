// Stand-in for the host media server (not the real server), used to run and test the plug-ins:
// the per-user context handed to commands (role 0 = system administrator).
package telvabex.catdv.host;

import telvabex.catdv.plugin.ClientContext3;

public class StandInClientContext implements ClientContext3 {
    private final StandInServer server;
    private final int userID;
    private final String userName;
    private final String groupName;
    private final int roleID;

    public StandInClientContext(StandInServer server, int userID, String userName, String groupName, int roleID) {
        this.server = server;
        this.userID = userID;
        this.userName = userName;
        this.groupName = groupName;
        this.roleID = roleID;
    }

    public int getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getRoleID() {
        return roleID;
    }

    public String callRESTAPI(String method, String queryString, String jsonPostData) {
        return server.callRESTAPI(method, queryString, jsonPostData);
    }
}
