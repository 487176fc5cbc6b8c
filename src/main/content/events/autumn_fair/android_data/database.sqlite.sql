-- Sample data of the autumn_fair event (one day).
.read src/main/schema.sql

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
