/* Stand-in for the host container's RQL statement: parses the query language and runs it against a view. */
package atg.repository.rql;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Grammar (keywords in any case):
 * <pre>
 * statement  := (ALL | or) [ORDER BY path [SORT ASC|DESC] {, ...}] [RANGE [start] [+ count]]
 * or         := and {OR and};   and := not {AND not};   not := NOT not | ( or ) | ALL | predicate
 * predicate  := operand (= | != | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) operand | operand IS [NOT] NULL
 *             | operand EQUALS IGNORECASE operand | operand (STARTS WITH | ENDS WITH | CONTAINS) [IGNORECASE] operand
 *             | operand INCLUDES ITEM ( or ) | operand INCLUDES operand
 * operand    := ?N | "string" | 'string' | number | TRUE | FALSE | path (dotted; id is the repository id)
 * </pre>
 * start and count are numbers or ?N parameters.
 */
public class RqlStatement {
  private static final Map<String, RqlStatement> sCache = new ConcurrentHashMap<>();

  private final String mText;
  private final QueryBuilder mBuilder = new QueryBuilder();
  private final List<String[]> mTokens = new ArrayList<>();
  private int mPos;
  private Query mQuery;
  private SortDirectives mSortDirectives;
  private QueryExpression mRangeStart;
  private QueryExpression mRangeCount;

  public static RqlStatement parseRqlStatement(String pText) throws RepositoryException {
    return parseRqlStatement(pText, false);
  }

  /** @param pCache reuse the statement parsed before from the same text */
  public static RqlStatement parseRqlStatement(String pText, boolean pCache) throws RepositoryException {
    if (pText == null)
      throw new RepositoryException("no RQL statement text");
    RqlStatement statement = pCache ? sCache.get(pText) : null;
    if (statement == null) {
      statement = new RqlStatement(pText);
      if (pCache) {
        if (sCache.size() > 1000)
          sCache.clear();
        sCache.put(pText, statement);
      }
    }
    return statement;
  }

  private RqlStatement(String pText) throws RepositoryException {
    mText = pText;
    tokenize();
    mQuery = parseOr();
    if (acceptWord("ORDER")) {
      expectWord("BY");
      mSortDirectives = new SortDirectives();
      do {
        String path = next("w", "a property name");
        int direction = SortDirective.DIR_ASCENDING;
        if (acceptWord("SORT")) {
          if (acceptWord("DESC"))
            direction = SortDirective.DIR_DESCENDING;
          else
            expectWord("ASC");
        }
        mSortDirectives.addDirective(new SortDirective(path, direction));
      } while (accept(","));
    }
    if (acceptWord("RANGE")) {
      mRangeStart = isOp(0, "+") ? mBuilder.createConstantQueryExpression(0) : parseOperand();
      if (accept("+"))
        mRangeCount = parseOperand();
    }
    if (peek(0) != null)
      throw error("unexpected '" + peek(0)[1] + "'");
  }

  public Query getQuery() { return mQuery; }

  /** The matching items (sorted and ranged as the statement says), or null when none match. */
  public RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
    if (pView == null)
      throw new RepositoryException("no repository view to run \"" + mText + "\" on");
    int start = mRangeStart == null ? 0 : intValue(mRangeStart.getValue(null, pParams));
    int count = mRangeCount == null ? -1 : intValue(mRangeCount.getValue(null, pParams));
    return pView.executeQuery(mQuery, Math.max(start, 0), count, mSortDirectives, pParams);
  }

  /** The number of matching items (RANGE not applied). */
  public int executeCountQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
    if (pView == null)
      throw new RepositoryException("no repository view to run \"" + mText + "\" on");
    RepositoryItem[] items = pView.executeQuery(mQuery, 0, -1, null, pParams);
    return items == null ? 0 : items.length;
  }

  public String toString() { return mText; }

  private int intValue(Object pValue) throws RepositoryException {
    try {
      return pValue instanceof Number ? ((Number) pValue).intValue() : Integer.parseInt(String.valueOf(pValue).trim());
    } catch (NumberFormatException e) {
      throw new RepositoryException("RANGE value is not a number: " + pValue);
    }
  }

  //-------------------------------------
  // parsing

  private Query parseOr() throws RepositoryException {
    List<Query> parts = new ArrayList<>();
    parts.add(parseAnd());
    while (acceptWord("OR"))
      parts.add(parseAnd());
    return parts.size() == 1 ? parts.get(0) : mBuilder.createOrQuery(parts.toArray(new Query[0]));
  }

  private Query parseAnd() throws RepositoryException {
    List<Query> parts = new ArrayList<>();
    parts.add(parseNot());
    while (acceptWord("AND"))
      parts.add(parseNot());
    return parts.size() == 1 ? parts.get(0) : mBuilder.createAndQuery(parts.toArray(new Query[0]));
  }

  /**
   * Only the forms below are parsed, while ATG's RQL also has INCLUDES ANY, INCLUDES ALL, ID IN
   * and MATCHES, which this stub does not handle as such.
   */
  private Query parseNot() throws RepositoryException {
    if (acceptWord("NOT"))
      return mBuilder.createNotQuery(parseNot());
    if (accept("(")) {
      Query query = parseOr();
      expect(")");
      return query;
    }
    if (acceptWord("ALL"))
      return mBuilder.createUnconstrainedQuery();
    QueryExpression left = parseOperand();
    if (acceptWord("IS")) {
      boolean not = acceptWord("NOT");
      expectWord("NULL");
      Query query = mBuilder.createIsNullQuery(left);
      return not ? mBuilder.createNotQuery(query) : query;
    }
    if (acceptWord("EQUALS")) {
      boolean ignoreCase = acceptWord("IGNORECASE");
      return mBuilder.createComparisonQuery(left, parseOperand(), QueryBuilder.EQUALS, ignoreCase);
    }
    int pattern = acceptWord("STARTS") ? QueryBuilder.STARTS_WITH : acceptWord("ENDS") ? QueryBuilder.ENDS_WITH : -1;
    if (pattern >= 0)
      expectWord("WITH");
    else if (acceptWord("CONTAINS"))
      pattern = QueryBuilder.CONTAINS;
    if (pattern >= 0) {
      boolean ignoreCase = acceptWord("IGNORECASE");
      return mBuilder.createComparisonQuery(left, parseOperand(), pattern, ignoreCase);
    }
    if (acceptWord("INCLUDES")) {
      if (acceptWord("ITEM")) {
        expect("(");
        Query query = parseOr();
        expect(")");
        return mBuilder.createIncludesItemQuery(left, query);
      }
      return mBuilder.createIncludesQuery(left, parseOperand());
    }
    String[] op = peek(0);
    String[] ops = {">", ">=", "<", "<=", "=", "!="};
    for (int i = 0; op != null && i < ops.length; i++) {
      if (isOp(0, ops[i]) || (i == 5 && isOp(0, "<>"))) {
        mPos++;
        return mBuilder.createComparisonQuery(left, parseOperand(), i);
      }
    }
    throw error(op == null ? "unexpected end, a comparison is missing" : "unexpected '" + op[1] + "'");
  }

  private QueryExpression parseOperand() throws RepositoryException {
    String[] token = peek(0);
    if (token == null)
      throw error("unexpected end, a value is missing");
    mPos++;
    switch (token[0]) {
      case "p": return mBuilder.createParameterQueryExpression(Integer.parseInt(token[1]));
      case "s": return mBuilder.createConstantQueryExpression(token[1]);
      case "n": return mBuilder.createConstantQueryExpression(number(token[1]));
      case "w":
        if (token[1].equalsIgnoreCase("TRUE") || token[1].equalsIgnoreCase("FALSE"))
          return mBuilder.createConstantQueryExpression(Boolean.valueOf(token[1]));
        return mBuilder.createPropertyQueryExpression(token[1]);
      default:
        if (token[1].equals("-") && peek(0) != null && peek(0)[0].equals("n"))
          return mBuilder.createConstantQueryExpression(number("-" + next("n", "a number")));
        throw error("unexpected '" + token[1] + "'");
    }
  }

  private static Object number(String pText) {
    if (pText.indexOf('.') >= 0)
      return new BigDecimal(pText);
    try {
      return Long.valueOf(pText);
    } catch (NumberFormatException e) {
      return new BigDecimal(pText);
    }
  }

  private void tokenize() throws RepositoryException {
    String s = mText;
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      int start = i;
      if (Character.isWhitespace(c))
        i++;
      else if (c == '"' || c == '\'') {
        StringBuilder text = new StringBuilder();
        for (i++; i < n && s.charAt(i) != c; i++)
          text.append(s.charAt(i) == '\\' && i + 1 < n ? s.charAt(++i) : s.charAt(i));
        if (i++ >= n)
          throw error("unterminated string at " + start);
        mTokens.add(new String[] {"s", text.toString()});
      } else if (c == '?' || Character.isDigit(c)) {
        for (i++; i < n && (Character.isDigit(s.charAt(i)) || (c != '?' && s.charAt(i) == '.')); i++);
        if (c == '?' && i == start + 1)
          throw error("'?' without a parameter number at " + start);
        mTokens.add(c == '?' ? new String[] {"p", s.substring(start + 1, i)} : new String[] {"n", s.substring(start, i)});
      } else if (Character.isJavaIdentifierStart(c)) {
        for (i++; i < n && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.'); i++);
        mTokens.add(new String[] {"w", s.substring(start, i)});
      } else {
        String two = i + 1 < n ? s.substring(i, i + 2) : "";
        String op = two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("<>") ? two : String.valueOf(c);
        if ("<=>!=<>()+,-".indexOf(op.charAt(0)) < 0 || op.equals("!"))
          throw error("unexpected character '" + c + "' at " + i);
        i += op.length();
        mTokens.add(new String[] {"o", op});
      }
    }
  }

  private String[] peek(int pAhead) { return mPos + pAhead < mTokens.size() ? mTokens.get(mPos + pAhead) : null; }

  private boolean isWord(int pAhead, String pWord) {
    String[] token = peek(pAhead);
    return token != null && token[0].equals("w") && token[1].equalsIgnoreCase(pWord);
  }

  private boolean isOp(int pAhead, String pOp) {
    String[] token = peek(pAhead);
    return token != null && token[0].equals("o") && token[1].equals(pOp);
  }

  private boolean acceptWord(String pWord) {
    boolean found = isWord(0, pWord);
    if (found)
      mPos++;
    return found;
  }

  private boolean accept(String pOp) {
    boolean found = isOp(0, pOp);
    if (found)
      mPos++;
    return found;
  }

  private void expectWord(String pWord) throws RepositoryException {
    if (!acceptWord(pWord))
      throw error(pWord + " expected");
  }

  private void expect(String pOp) throws RepositoryException {
    if (!accept(pOp))
      throw error("'" + pOp + "' expected");
  }

  private String next(String pType, String pWhat) throws RepositoryException {
    String[] token = peek(0);
    if (token == null || !token[0].equals(pType))
      throw error(pWhat + " expected");
    mPos++;
    return token[1];
  }

  private RepositoryException error(String pMessage) {
    return new RepositoryException("RQL \"" + mText + "\": " + pMessage);
  }
}
