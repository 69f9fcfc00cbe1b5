/* Stand-in for the platform's online-users manager: the module holds it (bean "onlineManager") but calls none of its members. */
package com.rentedex.ctp.login.online;

public interface OnlineManager {
}
