/* Stand-in for the platform's online-users manager (bean "onlineManager"): nothing of it is called by the module. */
package com.rentedex.ctp.login.online;

public class OnlineManagerImpl implements OnlineManager {
}
