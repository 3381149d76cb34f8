-- Seed of the stand-in back office (stubs/backoffice/BackOffice.java): database fc10110
CREATE TABLE Trader (TraderID VARCHAR(20) PRIMARY KEY, TraderName VARCHAR(100), Address1 VARCHAR(100),
    Address2 VARCHAR(100), Phone VARCHAR(30), ContactPerson VARCHAR(60), Remark VARCHAR(100),
    GP DECIMAL(5,2), DocNo VARCHAR(20));
CREATE TABLE Bill (DocNo VARCHAR(20) PRIMARY KEY, TraderID VARCHAR(20), SaleDate DATE, SaleTime TIME, UserID VARCHAR(20));
CREATE TABLE BillItem (DocNo VARCHAR(20), ItemNo INT, ProductName VARCHAR(100), Qty INT,
    UnitPrice DECIMAL(10,2), PRIMARY KEY (DocNo, ItemNo));
CREATE TABLE SellerMenu (MenuGroup VARCHAR(20), MenuOrder INT, AppCode VARCHAR(50), AppTranSlate VARCHAR(50),
    AppImage VARCHAR(100), UserLevel INT);
CREATE TABLE SellerPair (SourceID VARCHAR(50) PRIMARY KEY, GroupName VARCHAR(20), TargetID VARCHAR(100),
    Description VARCHAR(100));
CREATE TABLE DevicePrinter (DeviceID VARCHAR(50), DocType VARCHAR(20), PrinterID VARCHAR(50),
    PRIMARY KEY (DeviceID, DocType));

INSERT INTO Trader VALUES
    ('T01', 'Noodle House', '1 Food Court', 'Floor 2', '020000001', 'Anan', '', 20.00, 'N'),
    ('T02', 'Rice Corner', '1 Food Court', 'Floor 2', '020000002', 'Malee', '', 15.00, 'R'),
    ('T03', 'Drinks Bar', '1 Food Court', 'Floor 2', '020000003', 'Somchai', '', 10.00, 'D');

INSERT INTO Bill VALUES
    ('N0001', 'T01', DATEADD('DAY', -1, CURRENT_DATE), '11:30:00', 'U01'),
    ('N0002', 'T01', CURRENT_DATE, '09:15:00', 'U01'),
    ('N0003', 'T01', CURRENT_DATE, '12:40:00', 'U02'),
    ('R0001', 'T02', CURRENT_DATE, '10:05:00', 'U03');

INSERT INTO BillItem VALUES
    ('N0001', 1, 'Beef Noodle', 1, 60.00),
    ('N0001', 2, 'Iced Tea', 2, 15.00),
    ('N0002', 1, 'Pork Noodle', 2, 50.00),
    ('N0002', 2, 'Water', 1, 10.00),
    ('N0003', 1, 'Duck Noodle', 1, 70.00),
    ('N0003', 2, 'Spring Roll', 3, 20.00),
    ('R0001', 1, 'Chicken Rice', 2, 45.00),
    ('R0001', 2, 'Soup', 1, 25.00);

INSERT INTO SellerMenu VALUES ('Seller', 1, 'PosReport', 'pos_report', 'pos_report.png', 0);
