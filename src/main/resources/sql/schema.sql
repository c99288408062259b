-- VelreNor schema for PostgreSQL: every table, column and sequence that the program's SQL names.
-- Sequences carry the names the insert queries read back with currval().

CREATE SEQUENCE userprofiles_id_seq;
CREATE TABLE user_profiles (
  id bigint PRIMARY KEY DEFAULT nextval('userprofiles_id_seq'),
  uid varchar(255) NOT NULL UNIQUE,
  givenname varchar(255), sn varchar(255), cn varchar(255), mi varchar(255),
  userpassword varchar(255) NOT NULL,
  email varchar(255), student_id varchar(255), challenge varchar(255), response varchar(255),
  created timestamp, lastlogin timestamp,
  disabled smallint DEFAULT 0, validated smallint DEFAULT 0, deleted smallint DEFAULT 0,
  author uuid, systemroleid bigint DEFAULT 0, sessionid varchar(255), sessionclassid bigint
);

CREATE TABLE roleprivileges (
  id bigint PRIMARY KEY, name varchar(255), description text, roletype int NOT NULL,
  systemdefault boolean DEFAULT false, extendclassprivileges boolean DEFAULT false,
  viewuser boolean DEFAULT false, edituser boolean DEFAULT false, createuser boolean DEFAULT false, deleteuser boolean DEFAULT false,
  viewclass boolean DEFAULT false, editclass boolean DEFAULT false, createclass boolean DEFAULT false, deleteclass boolean DEFAULT false,
  viewrole boolean DEFAULT false, editrole boolean DEFAULT false, createrole boolean DEFAULT false, deleterole boolean DEFAULT false,
  viewsystemstatus boolean DEFAULT false, viewsystemsettings boolean DEFAULT false, editsystemsettings boolean DEFAULT false,
  viewuserfields boolean DEFAULT false, edituserfields boolean DEFAULT false,
  viewactiveusers boolean DEFAULT false, editactiveusers boolean DEFAULT false,
  viewlogutility boolean DEFAULT false, viewusage boolean DEFAULT false,
  viewprofile boolean DEFAULT false, editprofile boolean DEFAULT false,
  viewprofilegradebook boolean DEFAULT false, viewprofilegradereports boolean DEFAULT false,
  viewclassuser boolean DEFAULT false, editclassuser boolean DEFAULT false, createclassuser boolean DEFAULT false, deleteclassuser boolean DEFAULT false,
  viewquestion boolean DEFAULT false, editquestion boolean DEFAULT false, createquestion boolean DEFAULT false, deletequestion boolean DEFAULT false,
  viewassignment boolean DEFAULT false, editassignment boolean DEFAULT false, createassignment boolean DEFAULT false, deleteassignment boolean DEFAULT false,
  forcegradeassignment boolean DEFAULT false,
  viewrubrictable boolean DEFAULT false, editrubrictable boolean DEFAULT false, createrubrictable boolean DEFAULT false, deleterubrictable boolean DEFAULT false,
  viewexternalassignment boolean DEFAULT false, editexternalassignment boolean DEFAULT false, createexternalassignment boolean DEFAULT false, deleteexternalassignment boolean DEFAULT false,
  viewcoursemodule boolean DEFAULT false, editcoursemodule boolean DEFAULT false, createcoursemodule boolean DEFAULT false, deletecoursemodule boolean DEFAULT false,
  viewgradebook boolean DEFAULT false, editgradebook boolean DEFAULT false, forcegradegradebook boolean DEFAULT false,
  viewgradereport boolean DEFAULT false, editgradereport boolean DEFAULT false, creategradereport boolean DEFAULT false, deletegradereport boolean DEFAULT false,
  viewproctortools boolean DEFAULT false, editproctorstartreenter boolean DEFAULT false, editproctorgrade boolean DEFAULT false,
  editproctorreopen boolean DEFAULT false, editproctordeny boolean DEFAULT false, editproctorextendtime boolean DEFAULT false
);

CREATE SEQUENCE classes_id_seq;
CREATE TABLE classes (
  cid bigint PRIMARY KEY DEFAULT nextval('classes_id_seq'),
  name varchar(255), short_name varchar(255), school varchar(255), descriptionurl varchar(1024),
  descriptionurltext varchar(1024), dirname varchar(255), courseid varchar(255),
  detailshtml text, description text, instructorid bigint DEFAULT 0,
  deleted boolean DEFAULT false, featured boolean DEFAULT false, visible boolean DEFAULT true,
  registrationlocked boolean DEFAULT false, anonymousaccess boolean DEFAULT false, allowdrop boolean DEFAULT false,
  creationdate timestamp, lastmodified timestamp, parent bigint, uid uuid, original_instance uuid,
  assignmentdisplaymode int DEFAULT 0, defaultroleid bigint DEFAULT 0, weight bigint DEFAULT 0
);

CREATE SEQUENCE userclasses_id_seq;
CREATE TABLE user_classes (
  id bigint PRIMARY KEY DEFAULT nextval('userclasses_id_seq'),
  classid bigint NOT NULL, roleid bigint NOT NULL, userid bigint NOT NULL,
  external_role varchar(255), dropped boolean DEFAULT false
);

CREATE SEQUENCE question_id_seq;
CREATE TABLE question (
  id bigint PRIMARY KEY DEFAULT nextval('question_id_seq'),
  name varchar(255), mode varchar(255), modedescription varchar(255),
  questiontext text, questionfields text, algorithm text, description text, hint text, comment text,
  info text, solution text, annotation text, tags text,
  author bigint, created timestamp, lastmodified timestamp, deleted boolean DEFAULT false,
  latestrevision bigint, uid uuid, modified_by uuid, revision uuid, school uuid,
  attribute_author boolean DEFAULT false, private boolean DEFAULT false
);

CREATE SEQUENCE question_header_id_seq;
CREATE TABLE question_header (
  id bigint PRIMARY KEY DEFAULT nextval('question_header_id_seq'),
  uid uuid UNIQUE, created timestamp, modified timestamp, last_published timestamp,
  class_id bigint, tags text, description text, info text, deleted boolean DEFAULT false,
  name varchar(255), privacy int DEFAULT 10, modified_by uuid, cloned_from uuid
);

CREATE SEQUENCE question_group_id_seq;
CREATE TABLE question_group (
  id bigint PRIMARY KEY DEFAULT nextval('question_group_id_seq'),
  creator bigint, uid uuid, name varchar(255), description text, parent bigint, privacy int DEFAULT 10,
  created timestamp, last_published timestamp, created_by uuid, modified_by uuid, cloned_from uuid
);

CREATE TABLE question_group_map (
  questionid bigint NOT NULL, questiongroupid bigint NOT NULL, shadow boolean DEFAULT false, question_uid uuid
);

CREATE TABLE question_user (
  questionid bigint NOT NULL, userid bigint NOT NULL, created timestamp, createdby bigint
);

CREATE TABLE question_group_user (
  questiongroupid bigint NOT NULL, userid bigint NOT NULL, created timestamp, createdby bigint
);

CREATE TABLE class_subject (cid bigint NOT NULL, subjectid uuid NOT NULL);

CREATE SEQUENCE assignment_id_seq;
CREATE TABLE assignment (
  id bigint PRIMARY KEY DEFAULT nextval('assignment_id_seq'),
  classid bigint, "name" varchar(255), weighting numeric DEFAULT 0, totalpoints numeric DEFAULT 0,
  lastmodified timestamp, uid uuid
);

CREATE SEQUENCE assignment_class_id_seq;
CREATE TABLE assignment_class (
  id bigint PRIMARY KEY DEFAULT nextval('assignment_class_id_seq'),
  assignmentid bigint NOT NULL, classid bigint NOT NULL, lastmodified timestamp
);

CREATE SEQUENCE assignment_question_group_id_seq;
CREATE TABLE assignment_question_group (
  id bigint PRIMARY KEY DEFAULT nextval('assignment_question_group_id_seq'),
  assignmentid bigint, name varchar(255), order_id int, weighting numeric DEFAULT 0
);

CREATE TABLE assignment_question_group_map (questionid bigint NOT NULL, groupid bigint NOT NULL);

CREATE SEQUENCE testrecord_id_seq;
CREATE TABLE testrecord (
  id bigint PRIMARY KEY DEFAULT nextval('testrecord_id_seq'),
  assignmentid bigint, userid bigint, classid bigint, proctor bigint,
  active boolean DEFAULT false, fullygraded boolean DEFAULT false, ispassfail boolean DEFAULT false,
  duration bigint, edited timestamp, expiry timestamp, lastaction timestamp, start timestamp,
  score double precision, mode int, lastquestionworked int, gradetype int, passingscore int,
  gradeproperties bytea, remoteaddress varchar(255), externaldata text
);

CREATE SEQUENCE answersheetitem_id_seq;
CREATE TABLE answersheetitem (
  id bigint PRIMARY KEY DEFAULT nextval('answersheetitem_id_seq'),
  testrecordid bigint, question bigint, questiongroup int, questionref int, questionindex int,
  branch int, weighting int, grade double precision, branchweight double precision,
  difficulty double precision, searchableresponsestring text, serializedresponse text, comment text,
  serializedversion text, questiontype varchar(255)
);

CREATE SEQUENCE rubric_id_seq;
CREATE TABLE rubric (
  id bigint PRIMARY KEY DEFAULT nextval('rubric_id_seq'),
  uid uuid, totalpoints numeric DEFAULT 0, latestrevision bigint
);

CREATE SEQUENCE external_assignment_id_seq;
CREATE TABLE external_assignment (
  id bigint PRIMARY KEY DEFAULT nextval('external_assignment_id_seq'),
  classid bigint, name varchar(255), weighting numeric DEFAULT 0, totalpoints numeric DEFAULT 0, rubricid bigint
);

CREATE SEQUENCE external_testrecord_id_seq;
CREATE TABLE external_testrecord (
  id bigint PRIMARY KEY DEFAULT nextval('external_testrecord_id_seq'),
  userid bigint, externalassignmentid bigint, classid bigint, rubricid bigint,
  score double precision, passingscore numeric, date timestamp
);

CREATE TABLE user_field_value (user_id bigint NOT NULL, field bigint NOT NULL, value varchar(1024));

CREATE TABLE author (
  id bigserial PRIMARY KEY, uid uuid UNIQUE, instance uuid, display_name varchar(255), default_school uuid,
  created timestamp, created_by uuid, modified timestamp, modified_by uuid
);

CREATE TABLE instance (
  id bigserial PRIMARY KEY, uid uuid UNIQUE, url varchar(1024), name varchar(255),
  publish_to boolean DEFAULT false, receive_from boolean DEFAULT false,
  created timestamp, created_by uuid, modified timestamp, modified_by uuid
);

CREATE SEQUENCE usage_id_seq;
CREATE TABLE usage (
  id bigint PRIMARY KEY DEFAULT nextval('usage_id_seq'),
  log_time timestamp, count int DEFAULT 0, started_assignments int DEFAULT 0,
  finished_assignments int DEFAULT 0, logins int DEFAULT 0, "restart" boolean DEFAULT false
);

-- System properties, read and written by key (SystemPropertyDAOJdbc).
CREATE TABLE system_properties (key varchar(255) PRIMARY KEY, value text, "group" varchar(255));

-- Assignment model (gateway.Assignment, AssignmentContent, ClassConf): the content's texts and
-- adaptive policy, each class's link with its order and policies (AsgmtPolicies names, as
-- properties text), the question groups' short name, draw count and branch, the order of the
-- questions in a group, and the branches of adaptive assignments.
ALTER TABLE assignment ADD COLUMN IF NOT EXISTS shortname varchar(255), ADD COLUMN IF NOT EXISTS description text,
  ADD COLUMN IF NOT EXISTS adaptive boolean DEFAULT false, ADD COLUMN IF NOT EXISTS modified_by uuid,
  ADD COLUMN IF NOT EXISTS adaptivepolicy text;
ALTER TABLE assignment_class ADD COLUMN IF NOT EXISTS orderid int DEFAULT 0, ADD COLUMN IF NOT EXISTS policies text;
ALTER TABLE assignment_question_group ADD COLUMN IF NOT EXISTS shortname varchar(255),
  ADD COLUMN IF NOT EXISTS selectcount int DEFAULT 1, ADD COLUMN IF NOT EXISTS branch int DEFAULT -1;
ALTER TABLE assignment_question_group_map ADD COLUMN IF NOT EXISTS orderid int DEFAULT 0;
CREATE TABLE IF NOT EXISTS assignment_branch (
  assignmentid bigint NOT NULL, orderid int NOT NULL, name varchar(255), weight double precision DEFAULT 1,
  scrambled boolean DEFAULT false, recycle boolean DEFAULT false, starting boolean DEFAULT false
);

-- Tables and columns of the service providers that no first-commit SQL names.
ALTER TABLE assignment ADD COLUMN IF NOT EXISTS cloned_from uuid;
ALTER TABLE assignment_question_group ADD COLUMN IF NOT EXISTS description text,
  ADD COLUMN IF NOT EXISTS uid uuid, ADD COLUMN IF NOT EXISTS created_by uuid;
ALTER TABLE answersheetitem ADD COLUMN IF NOT EXISTS tbloc varchar(255),
  ADD COLUMN IF NOT EXISTS topic int, ADD COLUMN IF NOT EXISTS action int,
  ADD COLUMN IF NOT EXISTS branchindex int, ADD COLUMN IF NOT EXISTS serializedannotatedresponse text,
  ADD COLUMN IF NOT EXISTS wrong boolean DEFAULT true, ADD COLUMN IF NOT EXISTS gradeerror text;
ALTER TABLE rubric ADD COLUMN IF NOT EXISTS name varchar(255), ADD COLUMN IF NOT EXISTS content text,
  ADD COLUMN IF NOT EXISTS classid bigint, ADD COLUMN IF NOT EXISTS userid bigint,
  ADD COLUMN IF NOT EXISTS modified timestamp;
ALTER TABLE external_testrecord ADD COLUMN IF NOT EXISTS rubricresult text;

CREATE TABLE hint (
  id bigserial PRIMARY KEY, questionid bigint, orderid int, name varchar(255), description text,
  hint text, penalty double precision, modified timestamp
);
CREATE TABLE hint_penalty (
  id bigserial PRIMARY KEY, answersheetitemid bigint, hintid bigint, penalty double precision,
  modified timestamp
);
CREATE TABLE answersheetitem_grade (
  id bigserial PRIMARY KEY, answersheetitemid bigint, userid bigint, grade double precision,
  comment text, modified timestamp
);
CREATE TABLE assignment_permission (
  id bigserial PRIMARY KEY, userid bigint, assignmentid bigint, classid bigint, actionallowed int,
  authorizinguserid bigint, permissiondate timestamp, endtime timestamp, timelimit int
);
CREATE TABLE assignment_group_map (
  assignmentid bigint NOT NULL, groupid bigint NOT NULL, created timestamp, created_by uuid
);
CREATE TABLE school (
  id bigserial PRIMARY KEY, uid uuid UNIQUE, name varchar(255), parent_uid uuid, created timestamp,
  created_by uuid
);
CREATE TABLE subject (
  id bigserial PRIMARY KEY, uid uuid UNIQUE, parent_uid uuid, created timestamp, modified timestamp,
  modified_by uuid
);
CREATE TABLE subject_name (
  subject_uid uuid NOT NULL, language varchar(32) NOT NULL, name varchar(255), modified timestamp,
  modified_by uuid
);
CREATE TABLE subject_question (
  subject_uid uuid NOT NULL, question_uid uuid NOT NULL, created timestamp, created_by uuid
);
CREATE TABLE user_field (id bigserial PRIMARY KEY, name varchar(255));
