-- Integration-test data, loaded after schema.sql and seed.sql (scripts/prepare.sh --it-data):
-- an instructor and a student enrolled in one class, three questions (numeric, multiple choice,
-- formula) in a question group of the class, and one assignment of each mode in the class, stored
-- as the services and gateway.Assignment / AssignmentContent store them (policies as properties
-- text in assignment_class, groups and branches in assignment_question_group / assignment_branch).
-- The ids are fixed: the pom's failsafe <systemPropertyVariables> name them.
\set instructor_id 9001
\set instructor_login 'instructor'
\set instructor_password 'instructor'
\set student_id 9002
\set student_login 'student'
\set student_password 'student'
\set cid 9001
\set class_name 'Fixture Class'
\set class_dir 'fixtureclass'
\set group_id 9001

INSERT INTO user_profiles (id, uid, givenname, sn, cn, userpassword, email, student_id, created, disabled, validated,
                           deleted, systemroleid)
  VALUES (:instructor_id, :'instructor_login', 'Ines', 'Instructor', 'Ines Instructor', :'instructor_password',
          'instructor@localhost', NULL, now(), 0, 1, 0, 2),
         (:student_id, :'student_login', 'Sam', 'Student', 'Sam Student', :'student_password',
          'student@localhost', 'S-9002', now(), 0, 1, 0, 4);

INSERT INTO classes (cid, name, short_name, dirname, courseid, instructorid, creationdate, lastmodified, uid, visible,
                     defaultroleid, description)
  VALUES (:cid, :'class_name', 'FIX', :'class_dir', 'FIX-101', :instructor_id, now(), now(),
          'b0000000-0000-4000-8000-000000009001', true, 4, 'The class of the integration tests');

-- The class is filed under a subject, so the homepage's class list shows it.
INSERT INTO subject (id, uid, created) VALUES (9001, 'f0000000-0000-4000-8000-000000009001', now());
INSERT INTO subject_name (subject_uid, language, name)
  VALUES ('f0000000-0000-4000-8000-000000009001', 'en', 'Fixture Subject');
INSERT INTO class_subject (cid, subjectid) VALUES (:cid, 'f0000000-0000-4000-8000-000000009001');

-- Roles in the class: 2 Instructor, 4 Student.
INSERT INTO user_classes (id, classid, roleid, userid, dropped)
  VALUES (9001, :cid, 2, :instructor_id, false), (9002, :cid, 4, :student_id, false);

-- Questions as Question.saveToDB stores them: the known fields in columns, the others in
-- questionfields as key=value@, one header each (its uid is the question's), author = the class.
INSERT INTO question_header (id, uid, class_id, name, privacy, deleted, created, modified)
  VALUES (9001, 'c0000000-0000-4000-8000-000000009001', :cid, 'Speed', 10, false, now(), now()),
         (9002, 'c0000000-0000-4000-8000-000000009002', :cid, 'Pick B', 10, false, now(), now()),
         (9003, 'c0000000-0000-4000-8000-000000009003', :cid, 'Expand', 10, false, now(), now());
INSERT INTO question (id, name, mode, modedescription, questiontext, questionfields, algorithm, hint, comment, solution,
                      author, created, lastmodified, deleted, uid, revision, tags)
  VALUES (9001, 'Speed', 'Numeric', 'Numeric', 'A car drives 36 km in one hour. What is its speed?',
          'answer.num=36@answer.units=km/h@units=speed@numeric.speed=km = 1000 m; h = 3600 s@grading=toler_perc@perc=1@',
          '', '', '', '36 km/h', :cid, now(), now(), false,
          'c0000000-0000-4000-8000-000000009001', 'd0000000-0000-4000-8000-000000009001', ''),
         (9002, 'Pick B', 'Multiple Choice', 'Multiple Choice', 'Which letter comes second?',
          'choice.1=A@choice.2=B@choice.3=C@answer=2@', '', '', '', 'B', :cid, now(), now(), false,
          'c0000000-0000-4000-8000-000000009002', 'd0000000-0000-4000-8000-000000009002', ''),
         (9003, 'Expand', 'Formula', 'Formula', 'Expand x(x+2).', 'answer=x^2+2x@', '', '', '',
          'x(x+2) = x^2+2x', :cid, now(), now(), false,
          'c0000000-0000-4000-8000-000000009003', 'd0000000-0000-4000-8000-000000009003', '');
INSERT INTO hint (questionid, orderid, name, description, hint, penalty, modified)
  VALUES (9001, 1, 'Units', '', 'Distance over time, in km/h.', 0, now()),
         (9002, 1, 'Alphabet', '', 'A, B, C ...', 0, now()),
         (9003, 1, 'Distribute', '', 'Multiply x by each term of (x+2).', 0, now());
INSERT INTO question_group (id, uid, name, description, creator, privacy, created)
  VALUES (:group_id, 'e0000000-0000-4000-8000-000000009001', 'Fixture questions', 'Questions of the integration tests',
          :cid, 10, now());
INSERT INTO question_group_map (questionid, questiongroupid, shadow, question_uid)
  SELECT id, :group_id, false, uid FROM question WHERE id IN (9001, 9002, 9003);

-- One assignment (content 9001-9008, in the class as assignment_class 9001-9008) of each mode;
-- "mode" is the ordinal of Assignment.Mode: 0 PROCTORED, 1 UNPROCTORED, 2 MASTERY, 3 PRACTICE,
-- 4 TUTORIAL, 5 INSTRUCTION_MODULE, 8 ADAPTIVE_UNPROCTORED. The printable one is a homework; the
-- proctored one has a time limit (minutes) and a passing score (points).
INSERT INTO assignment (id, classid, name, shortname, description, adaptive, weighting, lastmodified, uid, adaptivepolicy)
  SELECT id, :cid, name, short, name || ' of the integration tests', id = 9008, 1, now(),
         ('a0000000-0000-4000-8000-00000000' || id)::uuid,
         CASE WHEN id = 9008 THEN E'exitOnQuestionsSeen=true\nexitQuestionsSeen=2\nincreaseDifficulty=1\ndecreaseDifficulty=1\n' END
  FROM (VALUES (9001, 'Proctored test', 'PT'), (9002, 'Homework', 'HW'), (9003, 'Printable homework', 'PH'),
               (9004, 'Mastery test', 'MT'), (9005, 'Practice test', 'PR'), (9006, 'Tutorial', 'TU'),
               (9007, 'Instruction module', 'IM'), (9008, 'Adaptive test', 'AT')) a(id, name, short);
INSERT INTO assignment_class (id, assignmentid, classid, lastmodified, orderid, policies)
  SELECT id, id, :cid, now(), id - 9001, policies
  FROM (VALUES (9001, E'mode=0\ntimeLimit=60\npassingScore=2\n'), (9002, E'mode=1\ninSessionGradeReported=true\n'),
               (9003, E'mode=1\nprintable=true\n'), (9004, E'mode=2\nhintsShown=true\n'), (9005, E'mode=3\n'),
               (9006, E'mode=4\nhintsShown=true\n'), (9007, E'mode=5\n'), (9008, E'mode=8\n')) p(id, policies);
-- The adaptive test's branches: the starting one holds the numeric and multiple choice groups,
-- the second the formula group.
INSERT INTO assignment_branch (assignmentid, orderid, name, weight, scrambled, recycle, starting)
  VALUES (9008, 0, 'Basics', 1, false, false, true), (9008, 1, 'Formulas', 2, false, false, false);
-- Each assignment draws one question from each of three groups (group id = 10 * assignment + k).
INSERT INTO assignment_question_group (id, assignmentid, name, shortname, order_id, selectcount, weighting, branch)
  SELECT 10 * a + k, a, g.name, g.short, k, 1, 1, CASE WHEN a = 9008 THEN (k = 2)::int ELSE -1 END
  FROM generate_series(9001, 9008) a, (VALUES (0, 'Numeric', 'N'), (1, 'Multiple choice', 'C'), (2, 'Formula', 'F')) g(k, name, short);
INSERT INTO assignment_question_group_map (questionid, groupid, orderid)
  SELECT 9001 + k, 10 * a + k, 0 FROM generate_series(9001, 9008) a, generate_series(0, 2) k;
-- A finished homework of the student (test record 9001), as the program stores one that was
-- answered right and graded: the grade properties, and one answer-sheet item per question with
-- its serialized response and version.
INSERT INTO testrecord (id, assignmentid, userid, classid, proctor, active, fullygraded, ispassfail, duration, lastaction,
                        start, score, mode, lastquestionworked, gradetype, passingscore, gradeproperties, remoteaddress)
  VALUES (9001, 9002, :student_id, :cid, 0, false, true, false, 60000, now() - interval '1 day' + interval '1 minute',
          now() - interval '1 day', 3, 1, 2, 0, -1, convert_to(E'score=3.0\ntotal=3.0\nungraded=0\n', 'UTF8'), '127.0.0.1');
INSERT INTO answersheetitem (testrecordid, question, questiongroup, questionref, questionindex, branch, weighting, grade,
                             branchweight, difficulty, searchableresponsestring, serializedresponse, comment,
                             serializedversion, questiontype, tbloc, topic, action, branchindex)
  VALUES (9001, 9001, 0, 0, 0, 0, 1, 1, 0, 0, '36 km/h', 'l2:36,km/h', '', '|*', 'Numeric', 'db', 0, 0, 0),
         (9001, 9002, 1, 0, 1, 0, 1, 1, 0, 0, '0', 's:0', '', '|1.0.2.', 'Multiple Choice', 'db', 0, 0, 0),
         (9001, 9003, 2, 0, 2, 0, 1, 1, 0, 0, 'x^2+2x', 'l1:x^2+2x', '', '|*', 'Formula', 'db', 0, 0, 0);

-- The question pages' tests: a dynamic question of two sections and a solution section
-- (with a hint of penalty 0.25), a clickable image (its second region, the square 10,10-40,40, is
-- the answer) and an essay, each alone in a homework of its own (9221-9223), outside the fixture's
-- question group.
INSERT INTO question_header (id, uid, class_id, name, privacy, deleted, created, modified)
  VALUES (9221, 'c0000000-0000-4000-8000-000000009221', :cid, 'Two sections', 10, false, now(), now()),
         (9222, 'c0000000-0000-4000-8000-000000009222', :cid, 'Click the square', 10, false, now(), now()),
         (9223, 'c0000000-0000-4000-8000-000000009223', :cid, 'Essay', 10, false, now(), now());
INSERT INTO question (id, name, mode, modedescription, questiontext, questionfields, algorithm, hint, comment, solution,
                      author, created, lastmodified, deleted, uid, revision, tags)
  VALUES (9221, 'Two sections', 'Adaptive Inline', 'Adaptive Inline',
          'Two plus two is <1>.<section.1>Three plus three is <2>.<section.2>Count on your fingers.<section.3>',
          'part.1.mode=Formula@part.1.answer=4@part.2.mode=Formula@part.2.answer=6@section.3.solutionSection=true@',
          '', '', '', '', :cid, now(), now(), false,
          'c0000000-0000-4000-8000-000000009221', 'd0000000-0000-4000-8000-000000009221', ''),
         (9222, 'Click the square', 'Clickable Image', 'Clickable Image', 'Click the square.',
          'imageURL=modules/mml/images/brokenMML.gif@width=100@height=50@region.1=50,10,90,40@region.2=10,10,40,40@answer=2@',
          '', '', '', '', :cid, now(), now(), false,
          'c0000000-0000-4000-8000-000000009222', 'd0000000-0000-4000-8000-000000009222', ''),
         (9223, 'Essay', 'Essay', 'Essay', 'Describe a circle.', 'rows=5@cols=40@', '', '', '', '', :cid, now(), now(), false,
          'c0000000-0000-4000-8000-000000009223', 'd0000000-0000-4000-8000-000000009223', '');
INSERT INTO hint (questionid, orderid, name, description, hint, penalty, modified)
  VALUES (9221, 1, 'Sum', '', 'Add two and two.', 0.25, now());
INSERT INTO assignment (id, classid, name, shortname, description, adaptive, weighting, lastmodified, uid)
  VALUES (9221, :cid, 'Dynamic homework', 'DH', 'A dynamic question', false, 1, now(), 'a0000000-0000-4000-8000-000000009221'),
         (9222, :cid, 'Clickable image homework', 'CH', 'A clickable image', false, 1, now(), 'a0000000-0000-4000-8000-000000009222'),
         (9223, :cid, 'Essay homework', 'EH', 'An essay', false, 1, now(), 'a0000000-0000-4000-8000-000000009223');
INSERT INTO assignment_class (id, assignmentid, classid, lastmodified, orderid, policies)
  SELECT id, id, :cid, now(), id - 9213, E'mode=1\nhintsShown=true\n' FROM generate_series(9221, 9223) id;
INSERT INTO assignment_question_group (id, assignmentid, name, shortname, order_id, selectcount, weighting, branch)
  SELECT id, id, 'Question', 'Q', 0, 1, 1, -1 FROM generate_series(9221, 9223) id;
INSERT INTO assignment_question_group_map (questionid, groupid, orderid) SELECT id, id, 0 FROM generate_series(9221, 9223) id;

-- The fixture's rows have fixed ids below 10000: the program's own rows come after them.
DO $$ DECLARE s record; BEGIN
  FOR s IN SELECT sequencename FROM pg_sequences WHERE schemaname = 'public' LOOP
    PERFORM setval(quote_ident(s.sequencename), 10000);
  END LOOP;
END $$;
