package com.garvitra.sqliteeditor;

class SqlTrimmer {
	/**
	 * Shared by the public method and getAndTrimInitialLine; the two constraint helpers use locals
	 * of the same name instead.
	 */
	private static int firstIndex;
	private static int lastIndex;

	/**
	 * Return a string containing the SQL create script of the edited table removing from it all the parts which belong to columns which are selected. After
	 * the column definitions, each parenthesized constraint is trimmed on its own; a foreign key constraint spans the next two parenthesized groups.
	 */
	static String trimSelectedColumnsFromTableSql() {
		// Example: "CREATE TABLE t(a INT, b INT, PRIMARY KEY(a, b))" with b selected gives "CREATE
		// TABLE t(a INT, PRIMARY KEY(a))".
		String trimmedSql = getAndTrimInitialLine();
		// Each pass consumes text up to the next ")" and stops once lastIndex lands on the table's
		// closing bracket; with no constraints the body never runs.
		while (lastIndex != G.tableSql.lastIndexOf(")")) {
			firstIndex = lastIndex;
			lastIndex = G.tableSql.indexOf(")", firstIndex) + 1;
			String subSql = G.tableSql.substring(firstIndex, lastIndex);
			boolean isFk = false;
			if (subSql.contains("FOREIGN KEY")) {
				isFk = true;
				firstIndex = lastIndex;
				lastIndex = G.tableSql.indexOf(")", lastIndex) + 1;
				String referencesSql = G.tableSql.substring(firstIndex, lastIndex);
				subSql += referencesSql;
			}
			String subSqlTrimmed = null;
			if (isFk == false) {
				subSqlTrimmed = trimRegularConstraint(subSql);
			} else {
				subSqlTrimmed = trimForeignKeyConstraint(subSql);
			}
			trimmedSql += subSqlTrimmed;
		}
		return trimmedSql + ")";
	}

	private static String getAndTrimInitialLine() {
		firstIndex = 0;
		lastIndex = G.tableSql.indexOf("(", firstIndex) + 1;
		/*
		 * Extract the initial line, meaning CREATE TABLE myTable( and column names
		 * in the form column_name [data_type ] [column_constraint], ...
		 */
		String trimmedSql = G.tableSql.substring(firstIndex, lastIndex);
		firstIndex = lastIndex;
		// Finds the end of the column list by skipping one comma per column, taking the table's
		// closing bracket when no comma is left.
		for (int i = 0; i < G.columnNames.size(); i++) {
			int nextIndex = G.tableSql.indexOf(",", lastIndex + 1);
			if (nextIndex == -1) {
				nextIndex = G.tableSql.lastIndexOf(")");
			}
			lastIndex = nextIndex;
		}
		String substring = G.tableSql.substring(firstIndex, lastIndex);
		String[] split = substring.split("\\s+,\\s+|,\\s+|,");
		for (int i = 0; i < split.length; i++) {
			// G.selections runs parallel to G.columnNames; true means the column is removed.
			if (G.selections.get(i) == false) {
				trimmedSql += split[i];
				trimmedSql += ", ";
			}
		}
		trimmedSql = trimmedSql.replaceFirst(",\\s+$", "");
		return trimmedSql;
	}

	private static String trimForeignKeyConstraint(String constraintSql) {
		String trimmedSql = "";
		int lastIndex = constraintSql.indexOf("(") + 1;
		trimmedSql = constraintSql.substring(0, lastIndex);
		int firstIndex = lastIndex;
		lastIndex = constraintSql.indexOf(")", firstIndex);
		String localColumns = constraintSql.substring(firstIndex, lastIndex);
		String[] split = localColumns.split("\\s+,\\s+|,\\s+|,");
		boolean[] dropped = new boolean[split.length];
		int kept = 0;
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			for (int j = 0; j < G.selections.size(); j++) {
				// A local column is dropped when it is the name of a selected column.
				if (G.selections.get(j) == true && s.trim().equals(G.columnNames.get(j))) {
					dropped[i] = true;
					break;
				}
			}
			if (dropped[i] == false) {
				trimmedSql += s;
				trimmedSql += ", ";
				kept++;
			}
		}
		// When every local column is dropped the whole constraint, with its leading comma, is left
		// out.
		if (kept == 0) {
			return "";
		}
		firstIndex = lastIndex;
		lastIndex = constraintSql.indexOf("(", firstIndex) + 1;
		trimmedSql += constraintSql.substring(firstIndex, lastIndex);
		firstIndex = lastIndex;
		lastIndex = constraintSql.indexOf(")", firstIndex);
		split = constraintSql.substring(firstIndex, lastIndex).split("\\s+,\\s+|,\\s+|,");
		// referenced columns are dropped at the positions of the dropped local columns
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			if (G.selections.size() == 0 || dropped[i] == false) {
				trimmedSql += s;
				trimmedSql += ", ";
			}
		}
		trimmedSql += ")";
		trimmedSql = trimmedSql.replaceAll(",\\s+\\)", ")");
		return trimmedSql;
	}

	private static String trimRegularConstraint(String subSql) {
		String subSqlTrimmed = "";
		int firstIndex = subSql.indexOf("(") + 1;
		subSqlTrimmed = subSql.substring(0, firstIndex);
		int lastIndex = subSql.length() - 1;
		String substring = subSql.substring(firstIndex, lastIndex);
		String[] split = substring.split("\\s+,\\s+|,\\s+|,");
		int keptCount = 0;
		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			boolean selected = false;
			for (int j = 0; j < G.selections.size(); j++) {
				// an element is dropped when it is exactly the name of a selected column
				if (G.selections.get(j) == true && s.equals(G.columnNames.get(j))) {
					selected = true;
					break;
				}
			}
			if (selected == false) {
				subSqlTrimmed += s;
				subSqlTrimmed += ", ";
				keptCount++;
			}
		}
		// A constraint left with no columns is removed entirely, including its leading comma.
		if (keptCount == 0) {
			return "";
		}
		subSqlTrimmed += ")";
		// remove the trailing separator before the closing bracket
		subSqlTrimmed = subSqlTrimmed.replaceAll(",\\s+\\)", ")");
		return subSqlTrimmed;
	}
	
	public SqlTrimmer() {}
}
