/*
 * Carries one token's text together with its form context, two FormBean values and a
 * query-or-report id, into element lookup, initialization and tree operations. Each constructor
 * fills a prefix of the fields and leaves the rest null.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.cap4.form.bean.FormBean;

public class ElementParamVO {

        /**
         * The token being classified. It is null in the instances Expression builds for
         * validation, translation and import checks.
         */
        private String exp;
        private FormBean formBean;
        private FormBean oFormBean;

        private String queryOrReportId;

        public ElementParamVO() {
        }

        public ElementParamVO(String exp) {
                this.exp = exp;
        }

        public ElementParamVO(String exp, FormBean formBean) {
                this.exp = exp;
                this.formBean = formBean;
        }

        public ElementParamVO(String exp, FormBean formBean, String queryOrReportId) {
                this.exp = exp;
                this.formBean = formBean;
                this.queryOrReportId = queryOrReportId;
        }

        /**
         * Expression uses this constructor everywhere and sets exp later through setExp when
         * parsing tokens one at a time.
         */
        public ElementParamVO(String exp, FormBean formBean, FormBean oFormBean, String queryOrReportId) {
                this.exp = exp;
                this.formBean = formBean;
                this.oFormBean = oFormBean;
                this.queryOrReportId = queryOrReportId;

        }

        public String getExp() {
                return exp;
        }

        public void setExp(String exp) {
                this.exp = exp;
        }

        public FormBean getFormBean() {
                return formBean;
        }

        public void setFormBean(FormBean formBean) {
                this.formBean = formBean;
        }

        public FormBean getoFormBean() {
                return oFormBean;
        }

        public void setoFormBean(FormBean oFormBean) {
                this.oFormBean = oFormBean;
        }

        public String getQueryOrReportId() {
                return queryOrReportId;
        }

        public void setQueryOrReportId(String queryOrReportId) {
                this.queryOrReportId = queryOrReportId;
        }
}
