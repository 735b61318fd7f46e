/*
 * Specializes QueryBuilder so each join-map entry becomes "LEFT JOIN key ON value " with a
 * trailing space. An empty map yields an empty string, and the entries come out in the map's
 * iteration order.
 */
package com.telnonex.data;

import java.util.Map;

public class JoinedQueryBuilder extends QueryBuilder {
  public JoinedQueryBuilder() {
  }
  
  public JoinedQueryBuilder(JoinedQueryBuilder qb) {
    assign(qb);
  }
 
  @Override
  protected String generateJoin() {
    StringBuilder sb = new StringBuilder();
    
    if (join.size() != 0) {
      for (Map.Entry<String, String> entry : join.entrySet()) {
        sb.append("LEFT JOIN ");
        sb.append(entry.getKey());
        sb.append(" ON ");
        sb.append(entry.getValue());
        sb.append(' ');
      }
    }
    
    return sb.toString();
  }
}
