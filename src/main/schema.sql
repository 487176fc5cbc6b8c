-- Schema of every event database (the build runs it before each event's rows). Times are epoch milliseconds (UTC);
-- related items are space-separated uuids.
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
