-- VelreNor seed data: roles and privileges, system properties with their defaults, one administrator.
-- Roles: ids and role types as RolePrivilegesDTO names them (roletype 0 admin, 1 faculty, 2 student).
INSERT INTO roleprivileges (id, name, description, roletype, systemdefault) VALUES
  (1, 'Administrator', 'Administrator', 0, true),
  (2, 'Instructor', 'Instructor', 1, true),
  (3, 'Proctor', 'Proctor', 1, true),
  (4, 'Student', 'Student', 2, true),
  (5, 'Guest', 'Guest', 2, true),
  (6, 'Instructor Plus', 'Instructor Plus', 1, true);

UPDATE roleprivileges SET extendclassprivileges=true,
  viewuser=true, edituser=true, createuser=true, deleteuser=true,
  viewclass=true, editclass=true, createclass=true, deleteclass=true,
  viewrole=true, editrole=true, createrole=true, deleterole=true,
  viewsystemstatus=true, viewsystemsettings=true, editsystemsettings=true,
  viewuserfields=true, edituserfields=true, viewactiveusers=true, editactiveusers=true,
  viewlogutility=true, viewusage=true
  WHERE id=1;
UPDATE roleprivileges SET
  viewprofile=true, editprofile=true, viewprofilegradebook=true, viewprofilegradereports=true,
  viewclassuser=true, editclassuser=true, createclassuser=true, deleteclassuser=true,
  viewquestion=true, editquestion=true, createquestion=true, deletequestion=true,
  viewassignment=true, editassignment=true, createassignment=true, deleteassignment=true, forcegradeassignment=true,
  viewrubrictable=true, editrubrictable=true, createrubrictable=true, deleterubrictable=true,
  viewexternalassignment=true, editexternalassignment=true, createexternalassignment=true, deleteexternalassignment=true,
  viewcoursemodule=true, editcoursemodule=true, createcoursemodule=true, deletecoursemodule=true,
  viewgradebook=true, editgradebook=true, forcegradegradebook=true,
  viewgradereport=true, editgradereport=true, creategradereport=true, deletegradereport=true,
  viewproctortools=true, editproctorstartreenter=true, editproctorgrade=true,
  editproctorreopen=true, editproctordeny=true, editproctorextendtime=true
  WHERE id IN (1, 2, 6);
UPDATE roleprivileges SET viewclass=true, createclass=true, editclass=true WHERE id=6;
UPDATE roleprivileges SET viewprofile=true, viewclassuser=true, viewproctortools=true,
  editproctorstartreenter=true, editproctorgrade=true, editproctorreopen=true, editproctordeny=true,
  editproctorextendtime=true WHERE id=3;
UPDATE roleprivileges SET viewprofile=true, editprofile=true, viewprofilegradebook=true,
  viewprofilegradereports=true WHERE id=4;

-- System properties (defaults of SystemConstants).
INSERT INTO system_properties (key, value) VALUES
  ('gatewayHomePath', ''), ('MaplePath', ''), ('schoolName', 'My School'), ('timeZone', 'EST'),
  ('ConvertedToDb', 'true'),
  ('testPersist', 'true'), ('PasswordBean', 'PlainPasswordUtilsImpl'),
  ('AuthenticationBean', 'DBSecurityServiceImpl'), ('AuthenticationBean-LoginField', 'uid'),
  ('ProfileImporterBean', ''), ('LDAP_ENABLED', 'false'), ('BB_ENABLED', 'false'),
  ('MailHostBean', 'GenericMailHostImpl'), ('MailServers', '127.0.0.1'), ('MailFromAddress', ''),
  ('MailUserName', ''), ('MailPassword', ''), ('MailDomainName', ''), ('MailTextOnly', 'false'),
  ('MAPLE_MAX_SERVERS', '5'), ('MAPLE_MIN_SERVERS', '3'), ('MAPLE_MAX_RESTARTS', '250'),
  ('MAPLE_TIME_LIMIT', '30'), ('MAPLE_SIZE_LIMIT', '100'), ('MAPLE_CPU_LIMIT', '120'),
  ('MAPLE_RETRY_DELAY', '20'), ('MAPLE_PLOT_DRIVER', 'jpeg'), ('MAPLE_PLOT_HEIGHT', '360'),
  ('MAPLE_PLOT_WIDTH', '480'), ('CUSTOM_CSS', ''), ('CUSTOM_HTML_HEAD', ''), ('CUSTOM_HTML_FOOTER', ''),
  ('IP_GROUPS', ''), ('FILE_EXTENSIONS', ''), ('MAX_UPLOAD_SIZE', '1024'), ('maxUsers', '80'),
  ('REQUIRE_USER_VALIDATION', 'true'), ('ALLOW_ANONYMOUS_HOMEPAGE', 'false'), ('ANONYMOUS_ROLE', '5'),
  ('DEFAULT_ROLE', '4'), ('ALLOW_SELF_REGISTRATION', 'false'), ('RECEIVE_FROM_ALL', 'false'),
  ('USAGE_LOG_SLEEP', '1200000'), ('USE_MAPLENET', 'false'), ('MAPLENET_SERVER', ''),
  ('MAPLENET_PORT', '0'), ('MAPLENET_USER', 'velrenor'), ('MAPLENET_PASSWORD', ''),
  ('ENABLE_MATHAPP_QUESTION', 'false'), ('MATHAPP_SERVER', ''), ('MATHAPP_PORT', '0'),
  ('MATHAPP_SHARED_FILESYSTEM', 'false'), ('SHOW_STUDENT_ID', 'false'),
  ('FILTER_STUDENT_INPUT', 'true'), ('FILTER_INSTRUCTOR_INPUT', 'true'), ('OPENUW', 'false'),
  ('ENABLE_ASSIGNMENT_REPOSITORY', 'false'), ('USE_1D_ENTRY_BY_DEFAULT', 'true'), ('ENABLE_MATHJAX', 'true');

-- The subject that new classes are filed under, so that the homepages' class lists (grouped by
-- subject) show them.
INSERT INTO subject (uid, created) VALUES ('6d1c0c4e-8d1a-4a3e-9a51-000000000001', now());
INSERT INTO subject_name (subject_uid, language, name) VALUES ('6d1c0c4e-8d1a-4a3e-9a51-000000000001', 'en', 'Classes');

-- The administrator: login admin, password admin123 (stored plain: PasswordBean is PlainPasswordUtilsImpl).
INSERT INTO user_profiles (uid, givenname, sn, cn, userpassword, email, created, disabled, validated, deleted, systemroleid)
  VALUES ('admin', 'System', 'Administrator', 'System Administrator', 'admin123', 'admin@localhost', now(), 0, 1, 0, 1);
