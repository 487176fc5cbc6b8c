-- Sample data of the autumn_fair event (one day). Same schema as spring_fair.
CREATE TABLE EVENT (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, description TEXT, start_time_epoch INTEGER, end_time_epoch INTEGER);
CREATE TABLE VERSION (_id INTEGER PRIMARY KEY, version TEXT);
CREATE TABLE TRACK (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, color TEXT);
CREATE TABLE LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, description TEXT, meg_bb10_image_full_url TEXT, meg_bb10_image_full_url_binary BLOB, map_original_full_url TEXT, map_original_full_url_binary BLOB);
CREATE TABLE ANNOTATION (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, map_location TEXT, x INTEGER, y INTEGER, width INTEGER, height INTEGER);
CREATE TABLE BOOTH (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT, image_full_url TEXT, location_title TEXT, track_uuid TEXT, recommended INTEGER DEFAULT 0, top_sponsor INTEGER DEFAULT 0, my_plan INTEGER DEFAULT 0, timestamp TEXT, address TEXT, city TEXT, zip TEXT, country TEXT, phone TEXT, email TEXT, website TEXT, documents TEXT, sessions TEXT, persons TEXT, products TEXT, categories TEXT, brands TEXT);
CREATE TABLE BOOTH_LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, booth TEXT, location TEXT, annotation TEXT, booth_number TEXT);
CREATE TABLE SESSION (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT, image_full_url TEXT, start_time_epoch INTEGER, end_time_epoch INTEGER, parent TEXT, track_uuid TEXT, location TEXT, location_title TEXT, recommended INTEGER DEFAULT 0, my_plan INTEGER DEFAULT 0, timestamp TEXT, documents TEXT, booths TEXT, persons TEXT, products TEXT);
CREATE TABLE SESSION_LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, session TEXT, location TEXT, annotation TEXT);
CREATE TABLE PERSON (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, full_name TEXT, position TEXT, company TEXT, row_top TEXT, first_letter TEXT, description TEXT, image_full_url TEXT, ismoderator INTEGER DEFAULT 0, my_plan INTEGER DEFAULT 0, timestamp TEXT, address TEXT, city TEXT, zip TEXT, country TEXT, phone TEXT, email TEXT, website TEXT, documents TEXT, sessions TEXT, booths TEXT);
CREATE TABLE PRODUCT (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT, image_full_url TEXT, booth TEXT, categories TEXT, recommended INTEGER DEFAULT 0, my_plan INTEGER DEFAULT 0, timestamp TEXT, documents TEXT, sessions TEXT);
CREATE TABLE PRODUCT_CATEGORY (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT, parent_uuid TEXT);
CREATE TABLE DOCUMENT (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT, file_full_url TEXT, recommended INTEGER DEFAULT 0, my_plan INTEGER DEFAULT 0, timestamp TEXT);
CREATE TABLE LISTS (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, entity_type TEXT, items TEXT);
CREATE TABLE MORE_TAB (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, type TEXT, value TEXT, description TEXT, phone TEXT, website TEXT, email TEXT, icon TEXT, item_order INTEGER);
CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, description TEXT, link TEXT, pub_date TEXT, read INTEGER DEFAULT 0);

INSERT INTO EVENT VALUES (1, 'e-autumn', 'Autumn Fair 2027', 'A one-day crafts fair.', 1822813200000, 1822842000000);
INSERT INTO VERSION VALUES (1, '1.0');
INSERT INTO TRACK VALUES (1, 'af-t-1', 'Crafts', '-23296');
INSERT INTO LOCATION VALUES (1, 'af-l-1', 'Market Hall', 'Market Hall', NULL, NULL, NULL, NULL, NULL);
INSERT INTO BOOTH VALUES
 (1, 'af-b-1', 'Autumn Crafts', 'Autumn Crafts', 'A', 'Handmade goods.', NULL, 'Market Hall', 'af-t-1', 0, 0, 0, NULL, 'Laubweg 2', 'Cologne', '50667', 'Germany', '+49 221 100', 'crafts@autumn.example', NULL, NULL, 'af-s-1', NULL, NULL, NULL, NULL),
 (2, 'af-b-2', 'Pottery Works', 'Pottery Works', 'P', 'Ceramics.', NULL, 'Market Hall', NULL, 0, 0, 0, NULL, NULL, 'Cologne', NULL, 'Germany', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO BOOTH_LOCATION VALUES (1, 'af-bl-1', 'Market Hall / 1', 'af-b-1', 'af-l-1', NULL, '1');
INSERT INTO SESSION VALUES
 (1, 'af-s-1', 'Weaving Demo', 'Weaving Demo', 'W', 'Live weaving.', NULL, 1822813200000, 1822816800000, NULL, 'af-t-1', 'af-l-1', 'Market Hall', 0, 0, NULL, NULL, 'af-b-1', 'af-p-1', NULL),
 (2, 'af-s-2', 'Pottery Talk', 'Pottery Talk', 'P', 'About glazes.', NULL, 1822816800000, 1822820400000, NULL, NULL, 'af-l-1', 'Market Hall', 0, 0, NULL, NULL, 'af-b-2', NULL, NULL);
INSERT INTO PERSON VALUES (1, 'af-p-1', 'Ida Lang', 'Ida Lang', 'Weaver', 'Autumn Crafts', 'Ida Lang', 'I', NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'af-s-1', 'af-b-1');
INSERT INTO MORE_TAB VALUES (1, 'af-m-1', 'About the Fair', 'detail', NULL, 'Crafts and pottery.', NULL, NULL, 'info@autumnfair.example', 'info', 1);
