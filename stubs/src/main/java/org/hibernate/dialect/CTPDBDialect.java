/* Stand-in for the platform's database dialect: only the members this module calls. */
package org.hibernate.dialect;

/**
 * The platform's dialect for MariaDB (MySQL syntax): Hibernate's MariaDB 10.3 dialect with the platform's own
 * statement pieces.
 */
public class CTPDBDialect extends MariaDB103Dialect {

    public CTPDBDialect() {
        super();
    }

    /** The ALTER TABLE piece that changes a column's definition; the new column type follows it. */
    public String getModifyColumnString(String columnName) {
        return "modify column " + columnName + " ";
    }
}
