/* Stand-in for the platform's older form engine formula enumerations: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.formula;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;

public class FormulaEnums {

    /** System variables a formula or a subject may name; the value is worked out for the signed-in member now. */
    public enum FormulaVar {
        currentDate("系统日期"), currentDateTime("系统时间"), currentUser("当前用户"), currentLoginName("当前登录名"),
        currentAccount("当前单位"), currentUserId("当前用户ID"), currentDepartmentId("当前部门ID");

        private final String text;

        FormulaVar(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /** The variable's value now, as text; null when it has none. */
        public String getValue() {
            Object v = rawValue();
            return v == null ? null : String.valueOf(v);
        }

        private Object rawValue() {
            User user = AppContext.getCurrentUser();
            switch (this) {
                case currentDate:
                    return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                case currentDateTime:
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                case currentUser:
                    return user == null ? null : user.getName();
                case currentLoginName:
                    return user == null ? null : user.getLoginName();
                case currentAccount:
                    return AppContext.currentAccountName();
                case currentUserId:
                    return user == null ? null : user.getId();
                case currentDepartmentId:
                    return user == null ? null : user.getDepartmentId();
                default:
                    return null;
            }
        }

        /** The variable named by its text (or its name); null when there is none. */
        public static FormulaVar getEnumByText(String text) {
            for (FormulaVar v : values()) {
                if (v.text.equals(text) || v.name().equals(text)) {
                    return v;
                }
            }
            return null;
        }
    }
}
