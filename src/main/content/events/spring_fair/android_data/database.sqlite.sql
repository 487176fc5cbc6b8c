-- Sample data of the spring_fair event.
.read src/main/schema.sql

INSERT INTO EVENT VALUES (1, 'e-spring', 'Spring Fair 2027', 'Two days of exhibitors, talks and workshops.', 1807693200000, 1807812000000);
INSERT INTO VERSION VALUES (1, '1.0');
INSERT INTO TRACK VALUES (1, 't-1', 'Innovation', '-16776961'), (2, 't-2', 'Sustainability', '-16744448');
INSERT INTO LOCATION VALUES
 (1, 'l-1', 'Hall 1', 'Hall 1, ground floor', 'Main exhibition hall', 'http://127.0.0.1:8089/maps/hall1.png', X'89504e470d0a1a0a0000000d494844520000012c000000c8080000000077b48389000001204944415478daedd0810000000002a0fd1d775961804228e51605b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b9682df009cd260b72584e8730000000049454e44ae426082', 'http://127.0.0.1:8089/maps/hall1.pdf', NULL),
 (2, 'l-2', 'Hall 2', 'Hall 2, upper floor', 'Conference hall', 'http://127.0.0.1:8089/maps/hall2.png', X'89504e470d0a1a0a0000000d494844520000012c000000c8080000000077b48389000001204944415478daedd0810000000002a0fd1d775961804228e51605b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b960259b264c992254b812c59b264c992a540962c59b264c952204b962c59b2642990254b962c59b214c892254b962c590a64c992254b962c05b264c992254b9682df009cd260b72584e8730000000049454e44ae426082', NULL, NULL);
INSERT INTO ANNOTATION VALUES
 (1, 'a-1', 'A10', 'l-1', 20, 20, 60, 40), (2, 'a-2', 'A20', 'l-1', 120, 20, 60, 40), (3, 'a-3', 'B05', 'l-2', 20, 120, 80, 50),
 (4, 'a-4', 'Conference Room 1', 'l-1', 200, 120, 80, 60), (5, 'a-5', 'Stage', 'l-2', 150, 20, 120, 60);
INSERT INTO BOOTH VALUES
 (1, 'b-1', 'Acme Robotics', 'Acme Robotics', 'A', 'Industrial robots and automation.', 'http://127.0.0.1:8089/images/acme.png', 'Hall 1', 't-1', 1, 1, 1, '2027-04-01T10:00:00Z', 'Robotstrasse 1', 'Berlin', '10115', 'Germany', '+49 30 1234567,+49 30 7654321', 'info@acme.example', 'http://acme.example', 'd-1', 's-1', 'p-1', 'pr-1', 'c-2', 'RoboArm'),
 (2, 'b-2', 'Bluewave Energy', 'Bluewave Energy', 'B', 'Solar and wind solutions.', NULL, 'Hall 1', 't-2', 0, 0, 0, NULL, 'Am Hafen 5', 'Hamburg', '20457', 'Germany', '+49 40 555000', 'contact@bluewave.example', 'http://bluewave.example', NULL, 's-3', 'p-3', 'pr-2', 'c-4', NULL),
 (3, 'b-3', 'Cedar Foods', 'Cedar Foods', 'C', 'Organic snacks.', NULL, 'Hall 2', NULL, 1, 1, 0, NULL, 'Marktplatz 3', 'Munich', '80331', 'Germany', NULL, 'hello@cedar.example', NULL, NULL, NULL, NULL, 'pr-3', NULL, NULL);
INSERT INTO BOOTH_LOCATION VALUES
 (1, 'bl-1', 'Hall 1 / A10', 'b-1', 'l-1', 'a-1', 'A10'), (2, 'bl-2', 'Hall 2 / B05', 'b-1', 'l-2', 'a-3', 'B05'),
 (3, 'bl-3', 'Hall 1 / A20', 'b-2', 'l-1', 'a-2', 'A20'), (4, 'bl-4', 'Hall 2 / B12', 'b-3', 'l-2', NULL, 'B12');
INSERT INTO SESSION VALUES
 (1, 's-1', 'Opening Keynote', 'Opening Keynote', 'O', 'Welcome to the Spring Fair.', NULL, 1807693200000, 1807696800000, NULL, 't-1', 'l-1', 'Hall 1', 1, 1, '2027-04-01T10:00:00Z', 'd-1', 'b-1', 'p-1 p-2', NULL),
 (2, 's-2', 'Robotics Workshop', 'Robotics Workshop', 'R', 'Hands-on robot programming.', NULL, 1807700400000, 1807704000000, NULL, 't-1', 'l-1', 'Hall 1', 0, 0, NULL, NULL, 'b-1', 'p-1', 'pr-1'),
 (3, 's-3', 'Green Energy Panel', 'Green Energy Panel', 'G', 'Experts discuss renewables.', NULL, 1807779600000, 1807785000000, NULL, 't-2', 'l-2', 'Hall 2', 1, 0, NULL, NULL, 'b-2', 'p-2 p-3', NULL),
 (4, 's-4', 'Closing Talk', 'Closing Talk', 'C', 'Summary and outlook.', NULL, 1807790400000, 1807794000000, NULL, 't-2', 'l-2', 'Hall 2', 0, 0, NULL, NULL, NULL, 'p-3', NULL),
 (5, 's-5', 'Workshop Part 2', 'Workshop Part 2', 'W', 'Second part of the workshop.', NULL, 1807702200000, 1807704000000, 's-2', 't-1', 'l-1', 'Hall 1', 0, 0, NULL, NULL, NULL, 'p-1', NULL);
INSERT INTO SESSION_LOCATION VALUES (1, 'sl-1', 'Conference Room 1', 's-1', 'l-1', 'a-4'), (2, 'sl-2', 'Stage', 's-3', 'l-2', 'a-5');
INSERT INTO PERSON VALUES
 (1, 'p-1', 'Anna Berg', 'Anna Berg', 'CEO', 'Acme Robotics', 'Anna Berg', 'A', 'Founder of Acme Robotics.', NULL, 0, 1, NULL, NULL, 'Berlin', NULL, 'Germany', '+49 30 1234568', 'anna@acme.example', NULL, NULL, 's-1 s-2', 'b-1'),
 (2, 'p-2', 'Carl Dietz', 'Carl Dietz', 'Journalist', 'Fair Times', 'Carl Dietz', 'C', 'Moderator of the panels.', NULL, 1, 0, NULL, NULL, 'Hamburg', NULL, 'Germany', NULL, 'carl@fairtimes.example', NULL, NULL, 's-1 s-3', NULL),
 (3, 'p-3', 'Eva Fischer', 'Eva Fischer', 'Engineer', 'Bluewave Energy', 'Eva Fischer', 'E', 'Wind energy engineer.', NULL, 0, 0, NULL, NULL, 'Hamburg', NULL, 'Germany', NULL, 'eva@bluewave.example', NULL, NULL, 's-3 s-4', 'b-2');
INSERT INTO PRODUCT VALUES
 (1, 'pr-1', 'Robot Arm X1', 'Robot Arm X1', 'R', 'Six-axis robot arm.', NULL, 'b-1', 'c-2', 1, 1, NULL, NULL, 's-2'),
 (2, 'pr-2', 'Solar Tile S', 'Solar Tile S', 'S', 'Roof tile with solar cells.', NULL, 'b-2', 'c-4', 1, 0, NULL, NULL, 's-3'),
 (3, 'pr-3', 'Oat Bar', 'Oat Bar', 'O', 'Organic oat bar.', NULL, 'b-3', 'c-5', 0, 0, NULL, NULL, NULL);
INSERT INTO PRODUCT_CATEGORY VALUES
 (1, 'c-1', 'Machinery', 'Machinery', 'M', NULL, NULL), (2, 'c-2', 'Robots', 'Robots', 'R', NULL, 'c-1'),
 (3, 'c-3', 'Energy', 'Energy', 'E', NULL, NULL), (4, 'c-4', 'Solar', 'Solar', 'S', NULL, 'c-3'), (5, 'c-5', 'Food', 'Food', 'F', NULL, NULL);
INSERT INTO DOCUMENT VALUES
 (1, 'd-1', 'Acme Brochure', 'Acme Brochure', 'A', 'Product brochure of Acme Robotics.', 'http://127.0.0.1:8089/documents/acme_brochure.pdf', 0, 0, NULL),
 (2, 'd-2', 'Fair Guide', 'Fair Guide', 'F', 'Everything about the fair.', 'http://127.0.0.1:8089/documents/fair_guide.pdf', 1, 1, NULL),
 (3, 'd-3', 'Exhibitor Manual', 'Exhibitor Manual', 'E', 'Rules for exhibitors.', 'http://127.0.0.1:8089/documents/exhibitor_manual.pdf', 0, 0, NULL);
INSERT INTO LISTS VALUES (1, 'li-1', 'Featured Exhibitors', 'BOOTH', 'b-1 b-3'), (2, 'li-2', 'Highlights', 'SESSION', 's-1 s-3 s-5');
INSERT INTO MORE_TAB VALUES
 (1, 'm-1', 'About the Fair', 'detail', NULL, 'The Spring Fair brings together makers and buyers.', '+49 30 1111', 'http://127.0.0.1:8089/', 'info@springfair.example', 'info', 1),
 (2, 'm-2', 'Programme Online', 'link', 'http://127.0.0.1:8089/programme.html', NULL, NULL, NULL, NULL, 'more', 2),
 (3, 'm-3', 'All Sessions', 'link', 'meglink://sessions/collection', NULL, NULL, NULL, NULL, 'sessions', 3),
 (4, 'm-4', 'Hall Plan', 'image', 'http://127.0.0.1:8089/images/hall_plan.png', NULL, NULL, NULL, NULL, 'map', 4),
 (5, 'm-5', 'Rate this App', 'market', 'market', NULL, NULL, NULL, NULL, 'more', 5),
 (6, 'm-6', 'Hotline', 'phone', '+49 30 2222', NULL, NULL, NULL, NULL, 'more', 6),
 (7, 'm-7', 'news_feed', 'link', 'http://127.0.0.1:8089/news.rss', NULL, NULL, NULL, NULL, NULL, 7),
 (8, 'm-8', 'Exhibitor Guide', 'detail', 'http://127.0.0.1:8089/docs/guide.pdf', 'All exhibitors at a glance.', NULL, NULL, NULL, 'documents', 8);
INSERT INTO EVENT_NEWS VALUES
 (1, 'n-1', 'Doors open at 9', 'Both halls open at 9 am.', NULL, 'Mon, 12 Apr 2027 08:00:00 GMT', 1),
 (2, 'n-2', 'Hall plan online', NULL, 'http://127.0.0.1:8089/news/hall-plan.html', 'Tue, 13 Apr 2027 08:00:00 GMT', 0),
 (3, 'n-3', 'Free shuttle', 'A shuttle runs from the station every 15 minutes.', NULL, 'Tue, 13 Apr 2027 09:00:00 GMT', 0);
