/*
 * Callback through which a caller reads the rows of an executed query.
 */
package uml.tech.bigdata.sdktdengine.util;

import java.sql.ResultSet;

public interface ResultSetCallback {

    public void exec(ResultSet resultSet);
}
