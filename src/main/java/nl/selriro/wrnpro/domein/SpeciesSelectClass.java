/*
 * Builds the text of an SQLite query over the cache table that lists species for one project and
 * protocol, matched against a typed filter and ranked by a numeric fase column.
 * speciesSelectClauseString reads Settings to pick the name column used for sorting, the sort
 * order and the mode. The mode is either one prefix search (fase 5) or a union of fases 1 to 4,
 * each searched separately and capped at 1000 rows. whereStatement joins the project and protocol
 * condition with likeClause, which dispatches to the per-fase LIKE builders, and
 * getWhereWithSpaces expands multi-word filters into alternatives.
 */
package nl.selriro.wrnpro.domein;

import android.content.Context;
import android.database.DatabaseUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import nl.selriro.wrnpro.F;
import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.instellingen.Settings;

public class SpeciesSelectClass {

    public static String speciesSelectClauseString(Context context, String projectId, int protocolId, String filter) {
        String clause;

        // The filter is pasted inside single-quoted LIKE literals below, so its quotes are removed
        // to keep them from closing a literal.
        filter = filter.replace("'", "");

        Settings settings = new Settings(context);

        String[] fields = {"_id", "species_id", "name_local", "name_sci", "alias_local", "alias_sci", "last_used"};
        // Only the value "local" selects the local name column; any other setting sorts by the
        // scientific name.
        String naamveld = settings.getPrimaireSoortnaam().equals("local") ? "name_local" : "name_sci";

        String[] orderFields;
        String[] orderDirections;
        // Recent mode sorts by last_used, newest first, and breaks ties by name. orderFields and
        // orderDirections must stay the same length because orderStatement indexes both by
        // position.
        if ("recent".equals(settings.getSorteerSoorten())) {
            orderFields = new String[]{"last_used", naamveld};
            orderDirections = new String[]{"DESC", "ASC"};
        } else {
            orderFields = new String[]{naamveld};
            orderDirections = new String[]{"ASC"};
        }

        if (settings.getBeginFilter()) {
            // Prefix mode is a single query with fase 5, one row per alias_local, ordered by fase
            // and then by the chosen order.
            clause = selectStatement(5, fields)
                    + " FROM " + "cache" + " "
                    + whereStatement(context, 5, projectId, protocolId, "alias_local", "alias_sci", filter)
                    + " "
                    + " GROUP BY alias_local "
                    + orderStatement(orderFields, orderDirections, true)
                    + " LIMIT 1000";
        } else {

            // Each of fases 1 to 4 is a subquery limited to 1000 rows and ordered without fase,
            // because fase is constant inside it. UNION merges them, and the outer DISTINCT select
            // leaves fase out of its columns while the final ORDER BY still ranks by it, so
            // first-word matches come before later-word, prefix and contains matches.
            clause = selectDistinctStatement(fields)
                    + " FROM "
                    + "(" + selectStatement(1, fields)
                    + " FROM (" + selectStatement(1, fields) + " FROM " + "cache" + " "
                    + whereStatement(context, 1, projectId, protocolId, "alias_local", "alias_sci", filter)
                    + " "
                    + " GROUP BY alias_local"
                    + orderStatement(orderFields, orderDirections, false)
                    + " LIMIT 1000" + ") "
                    + "UNION "
                    + selectStatement(2, fields)
                    + " FROM (" + selectStatement(2, fields) + " FROM " + "cache" + " "
                    + whereStatement(context, 2, projectId, protocolId, "alias_local", "alias_sci", filter)
                    + " "
                    + " GROUP BY alias_local"
                    + orderStatement(orderFields, orderDirections, false)
                    + " LIMIT 1000" + ") "
                    + "UNION "
                    + selectStatement(3, fields)
                    + " FROM (" + selectStatement(3, fields) + " FROM " + "cache" + " "
                    + whereStatement(context, 3, projectId, protocolId, "alias_local", "alias_sci", filter)
                    + " "
                    + " GROUP BY alias_local"
                    + orderStatement(orderFields, orderDirections, false)
                    + " LIMIT 1000" + ") "
                    + "UNION "
                    + selectStatement(4, fields)
                    + " FROM (" + selectStatement(4, fields) + " FROM " + "cache" + " "
                    + whereStatement(context, 4, projectId, protocolId, "alias_local", "alias_sci", filter)
                    + " "
                    + " GROUP BY alias_local"
                    + orderStatement(orderFields, orderDirections, false)
                    + " LIMIT 1000" + ") )"
                    + " "
                    + orderStatement(orderFields, orderDirections, true)
                    + " LIMIT 1000";
        }
        return (clause);
    }

    private static String selectDistinctStatement(String[] fieldNames) {
        return ("SELECT DISTINCT " + F.stringJoin(",", fieldNames));
    }

    private static String selectStatement(int fase, String[] fieldNames) {
        return ("SELECT " + fase + " AS fase, " + F.stringJoin(",", fieldNames));
    }

    /**
     * With alsoOrderFase true, fase comes first and each field follows after a comma. For example,
     * {last_used, name_local} with {DESC, ASC} gives " ORDER BY  fase , last_used DESC, name_local
     * ASC".
     */
    private static String orderStatement(String[] orderFields, String[] orderDirections, boolean alsoOrderFase) {
        StringBuilder clause = new StringBuilder(" ORDER BY ");
        if (alsoOrderFase) {
            clause.append(" fase ");
        }
        for (int i = 0; i < orderFields.length; i++) {
            if (i > 0 || alsoOrderFase) {
                clause.append(", ");
            }
            clause.append(orderFields[i]).append(" ").append(orderDirections[i]);
        }
        return clause.toString();
    }

    private static String whereStatement(Context context, int fase, String projectId, int protocolId, String filterField1, String filterField2, String filter) {
        Settings settings = new Settings(context);
        // projectId is quoted and escaped as an SQL string literal, while the int protocolId is
        // inserted as a bare number.
        String clause = " WHERE project_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(projectId)) + " AND protocol_id=" + protocolId;

        String subClause1 = likeClause(context, fase, filter, filterField1);
        // An empty subclause, as fases 4 and 5 give for an empty filter, adds no name condition
        // and leaves only project and protocol. When the secondary name is shown, a match on
        // either alias field is enough.
        if (subClause1.length() > 0) {
            clause += " AND ";
            if (settings.showSecundaireSoortnaam()) {
                String subClause2 = likeClause(context, fase, filter, filterField2);
                clause += " ((" + subClause1 + ") OR (" + subClause2 + "))";
            } else {
                clause += " " + "(" + subClause1 + ")";
            }
        }
        return clause;
    }

    private static String likeClause(Context context, int fase, String filter, String filterField) {
        String clause = "";
        switch (fase) {
            case 1:
                clause = likeClause_1(filter, filterField);
                break;
            case 2:
                clause = likeClause_2(filter, filterField);
                break;
            case 3:
                // Fase 3 is a prefix match that excludes rows already matched by fases 1 and 2, so
                // the union does not list the same row under two fases.
                clause = "(" + sluiten(likeClause_1(filter, filterField)) + ")";
                clause += " AND ";
                clause += "(" + sluiten(likeClause_2(filter, filterField)) + ")";
                clause += " AND ";
                clause += "(" + likeClause_3(filter, filterField) + ")";
                break;
            case 4:
                String like4 = likeClause_4(context, filter, filterField);
                clause = like4;
                // Fase 4 is a contains match that excludes fases 1 to 3; when its own clause is
                // empty, the whole fase-4 condition stays empty.
                if (clause.length() > 0) {
                    clause = "(" + sluiten(likeClause_1(filter, filterField)) + ")";
                    clause += " AND ";
                    clause += "(" + sluiten(likeClause_2(filter, filterField)) + ")";
                    clause += " AND ";
                    clause += "(" + sluiten(likeClause_3(filter, filterField)) + ")";
                    clause += " AND ";
                    clause += "(" + like4 + ")";
                }
                break;
            case 5:
                clause = likeClause_5(context, filter, filterField);
                break;
        }

        return clause;
    }

    /**
     * Negates an OR of LIKE terms by De Morgan: "f LIKE 'ab' OR f LIKE 'ab %'" becomes "f NOT LIKE
     * 'ab' AND f NOT LIKE 'ab %'".
     */
    private static String sluiten(String clause) {
        return clause.replace("LIKE", "NOT LIKE").replace("OR", "AND");
    }

    /**
     * Fase 1: the whole value equals the filter, or its first word does. An empty filter matches
     * every row.
     */
    private static String likeClause_1(String filter, String filterField) {
        if (filter.isEmpty()) {
            return "1=1";
        }
        return filterField + " LIKE '" + filter + "'" + " OR " + filterField + " LIKE '" + filter + " " + "%" + "'";
    }

    /**
     * Fase 2: a later word, in the middle or at the end, equals the filter.
     */
    private static String likeClause_2(String filter, String filterField) {
        return filterField + " LIKE '% " + filter + " %'" + " OR " + filterField + " LIKE '% " + filter + "'";
    }

    private static String likeClause_3(String filter, String filterField) {
        return filterField + " LIKE '" + filter + "%'";
    }

    private static String likeClause_4(Context context, String filter, String filterField) {
        String where = "";
        if (filter != null && filter.length() > 0) {
            // Without spaces, fase 4 matches the filter anywhere; with spaces it uses the same
            // word-start expansion as fase 5.
            if (filter.contains(" ")) {
                where += getWhereWithSpaces(context, filter, filterField);
            } else {
                where += " " + filterField + " LIKE '" + "%" + filter + "%" + "'";
            }
        }
        return (where);
    }

    private static String likeClause_5(Context context, String filter, String filterField) {
        String where = "";
        if (filter != null && filter.length() > 0) {
            if (filter.contains(" ")) {
                where += getWhereWithSpaces(context, filter, filterField);
            } else {
                where += " " + filterField + " LIKE '" + filter + "%" + "'";
            }
        }
        return (where);
    }

    private static String getWhereWithSpaces(Context context, String filterText, String filterField) {
        final int MAX_SPACES = 8;
        // combinations of spaces between characters
        filterText = filterText.replace(" ", "% "); // include wildcards, if user used spaces
        // Each space now belongs to a "% " pair, which allows any characters before the next word;
        // "ab cd" becomes "ab% cd", with its space at index 3.
        List<Integer> spacesArray = new ArrayList<>();
        for (int index = 0; index < filterText.length(); index++) {
            if (filterText.startsWith(" ", index)) {
                spacesArray.add(index);
            }
        }

        int n = spacesArray.size();
        // More than 8 spaces would mean over 256 combinations, so the user sees a message and the
        // clause " 0=1" matches nothing.
        if (n > MAX_SPACES) {
            ToastCompat.makeText(context, R.string.NUM_SPACES_MAX_8, Toast.LENGTH_SHORT).show();
            return " 0=1";
        } else {
            StringBuilder where = new StringBuilder();
            StringBuilder sb = new StringBuilder(filterText);
            // Bit j of i puts a space or a hyphen at the j-th recorded position, which gives 2^n
            // patterns; for "ab% cd", i = 0 yields "ab%-cd" and i = 1 yields "ab% cd".
            for (int i = 0; i < Math.pow(2, n); i++) {
                for (int j = 0; j < n; j++) {
                    sb.setCharAt(spacesArray.get(j), ((i >> j) & 1) == 1 ? ' ' : '-');
                }
                if (i > 0) {
                    where.append(" OR ");
                }
                // search at start of first word and at start of internal or last words
                where.append("(").append(filterField).append(" LIKE '").append(sb.toString()).append("%").append("') ")
                        .append(" OR ").append("(").append(filterField).append(" LIKE '% ").append(sb.toString()).append("%").append("') ")
                ;
            }
            // One pair of outer parentheses makes the caller's AND apply to all 2^(n+1) OR terms
            // together.
            return " (" + where.toString() + ")";
        }
    }
}
