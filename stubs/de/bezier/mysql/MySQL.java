/*
 * Stand-in for the SQL library for Processing (de.bezier.mysql.MySQL), which no package registry
 * serves. It holds only the members that the sketch calls and hands each of them on to JDBC and
 * the MariaDB driver. Failures are printed on the console, since the callers check only the
 * result of connect().
 */
package de.bezier.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import processing.core.PApplet;

public class MySQL {

  private String url;
  private String user;
  private String pass;
  private Statement statement;
  private ResultSet result;

  public MySQL(String _host, String _database, String _user, String _pass, PApplet _applet) {
    url = "jdbc:mariadb://" + _host + "/" + _database;
    user = _user;
    pass = _pass;
  }

  public boolean connect() {
    try {
      Connection connection = DriverManager.getConnection(url, user, pass);
      statement = connection.createStatement();
      return true;
    } catch (SQLException e) {
      report(e);
      return false;
    }
  }

  /** Runs a select. Its rows replace those of the previous query. */
  public void query(String _sql) {
    try {
      result = statement.executeQuery(_sql);
    } catch (SQLException e) {
      report(e);
      result = null;
    }
  }

  public void execute(String _sql) {
    try {
      statement.execute(_sql);
    } catch (SQLException e) {
      report(e);
    }
  }

  public boolean next() {
    return read(row -> row != null && row.next(), false);
  }

  public int getInt(int _column) {
    return read(row -> row.getInt(_column), 0);
  }

  public int getInt(String _label) {
    return read(row -> row.getInt(_label), 0);
  }

  public String getString(String _label) {
    return read(row -> row.getString(_label), null);
  }

  public Object getObject(String _label) {
    return read(row -> row.getObject(_label), null);
  }

  private interface Reader<T> {
    T from(ResultSet _row) throws SQLException;
  }

  /** Reads from the current row; on a failure it reports and gives otherwise. */
  private <T> T read(Reader<T> _reader, T _otherwise) {
    try {
      return _reader.from(result);
    } catch (SQLException e) {
      report(e);
      return _otherwise;
    }
  }

  private void report(SQLException _e) {
    System.err.println("MySQL: " + _e.getMessage());
  }
}
