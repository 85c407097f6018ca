-- The tables that the sketch's DB class reads: the elements of a code base (packages, classes,
-- methods) and the calls between them.
drop table if exists calls;
drop table if exists elements;

create table elements (
  id             int          not null primary key,
  type           varchar(20)  not null,  -- Package, Class or Method
  name           varchar(255) not null,  -- fully qualified with dots
  loc            int          not null default 0,
  children_count int          not null default 0,
  parent_id      int          null,      -- null for top-level packages
  package_id     int          null,      -- the top-level package; null on the top
  visible        tinyint      not null default 0
);

create table calls (
  from_id int not null,
  to_id   int not null
);
