-- Stand-in for SQL Server: PostgreSQL stands in for the SQL Server that the database jobs
-- expect. This gives it what UpgradingIndex's SQL Server index query reads: schema sys with
-- views tables(object_id, type) and indexes(name, object_id), and a function object_name(oid),
-- all over pg_catalog.
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS sys;

CREATE OR REPLACE VIEW sys.tables AS
	SELECT c.oid AS object_id, 'U'::text AS type
	FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
	WHERE c.relkind IN ('r', 'p') AND n.nspname NOT IN ('pg_catalog', 'information_schema', 'pg_toast');

CREATE OR REPLACE VIEW sys.indexes AS
	SELECT ic.relname::text AS name, i.indrelid AS object_id
	FROM pg_catalog.pg_index i JOIN pg_catalog.pg_class ic ON ic.oid = i.indexrelid;

CREATE OR REPLACE FUNCTION public.object_name(oid) RETURNS text AS
	'SELECT relname::text FROM pg_catalog.pg_class WHERE oid = $1'
	LANGUAGE sql STABLE;

GRANT USAGE ON SCHEMA sys TO PUBLIC;
GRANT SELECT ON ALL TABLES IN SCHEMA sys TO PUBLIC;
