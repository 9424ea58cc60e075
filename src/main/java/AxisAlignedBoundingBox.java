/*
 * Models an axis-aligned box from a center point and per-axis half-widths, caches its six bounds,
 * tests it against points, segments and swept spheres, changes the velocities of moving balls that
 * hit it, and draws it from a shared display list. Every mutator ends in init, which refreshes the
 * cached bounds through reCalc; the bound getters stay correct only while center and radius change
 * through these setters. Segment queries first narrow an interval t with the slab test in
 * collisionDetermine, then classify the ball position at t[0] by how many axes fall inside the box
 * range: zero is a corner region, one an edge region, two a face region, three a point inside the
 * box. Corner and edge regions are handed to the ball or swept line through the reused
 * CylinderCapsule edge, while face and inside cases change the ball velocity here. initDisplayList
 * must run once, with a current GL context, before any draw.
 */
import com.jogamp.opengl.util.texture.Texture;

class AxisAlignedBoundingBox extends ColliderColored {

    /** 共用板石テクスチャー */
    private static Texture textureCommon = null;
    
    /** 直交座標系の中心座標 */
    private final Point3dbl center;
    
    /** 各座標軸の中心から頂点までの幅 */
    private final Vector3dbl radius;
    
    /** 板石テクスチャー */
    private Texture texture = null;

    /** 座標計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private double xp, xn, yp, yn, zp, zn;
      
    /** 角衝突判定用。 */
    private final CylinderCapsule edge = new CylinderCapsule();

    /** ディスプレイ・リスト番号 */
    private static int displayID;

    /** ディスプレイリストを初期化する。*/
    static final void initDisplayList(){
        try {
            // Reserves one list name in the static displayID shared by every box; an exception is
            // printed and the list is still built with whatever displayID then holds.
            displayID = glutil.getGl().glGenLists(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        glutil.glNewList(displayID);
            // glutSolidCube(2.0f) spans -1 to 1 on each axis, so the glScaled by radius in draw
            // makes each radius component a half-width: radius.x = 3 draws a box 6 units wide in
            // X.
            glutil.getGlut().glutSolidCube(2.0f);
        glutil.getGl().glEndList();
    }

    /** コンストラクタ。直交座標系の中心座標（cx, cy, cz）と各座標軸の幅(rx, ry, rz)を与えて初期化する。
     *
     * @param cx 中心座標のX座標
     * @param cy 中心座標のY座標
     * @param cz 中心座標のZ座標
     * @param rx X座標の幅
     * @param ry Y座標の幅
     * @param rz Z座標の幅
     */
    AxisAlignedBoundingBox(double cx, double cy, double cz, double rx, double ry, double rz){
        // The box creates its own Point3dbl and Vector3dbl objects instead of holding the
        // caller's; both fields are final and later change only in place through set calls.
        this.center = new Point3dbl(cx, cy, cz);
        this.radius = new Vector3dbl(rx, ry, rz);
        // init must follow the assignments above, because reCalc reads center and radius to fill
        // the cached bounds.
        init();
    }

    /** コンストラクタ。直交座標系の中心座標（Point3dbl型）と各座標軸の幅(Vector3dbl型)を与えて初期化する。
     *
     * @param center 中心座標
     * @param radius 各座標軸の幅
     */
    AxisAlignedBoundingBox(Point3dbl center, Vector3dbl radius) {
        this.center = new Point3dbl(center);
        this.radius = new Vector3dbl(radius);
        init();
    }

    /** コンストラクタ。直交座標系の中心座標（cx, cy, cz）と各座標軸の幅を与えて初期化する。各軸に同じ幅の立方体。
     *
     * @param cx 中心座標のX座標
     * @param cy 中心座標のY座標
     * @param cz 中心座標のZ座標
     * @param r 各座標軸の幅
     */
    AxisAlignedBoundingBox(double cx, double cy, double cz, double r) {
        // One half-width for all three axes: (0, 0, 0, 2) gives a cube from -2 to 2 on each axis.
        this(cx, cy, cz, r, r, r);
    }

    /** コンストラクタ。直交座標系の中心座標（Point3dbl型）と各座標軸の幅を与えて初期化する。
     *
     * @param center 中心座標
     * @param rx X座標の幅
     * @param ry Y座標の幅
     * @param rz Z座標の幅
     */
    AxisAlignedBoundingBox(Point3dbl center, double rx, double ry, double rz){
        this.center = new Point3dbl(center);
        this.radius = new Vector3dbl(rx, ry, rz);
        init();
    }

    /** コンストラクタ。直交座標系の中心座標（Point3dbl型）と各座標軸の幅を与えて初期化する。各軸に同じ幅の立方体。
     *
     * @param center 中心座標
     * @param r 各座標軸の幅
     */
    AxisAlignedBoundingBox(Point3dbl center, double r) {
        this(center, r, r, r);
    }
    
    /** コンストラクタ。直交座標系の中心座標と各座標軸の幅が原点Oと１の立方体に初期化する。 */
    AxisAlignedBoundingBox(){
        // The default box spans -1 to 1 on each axis, a cube 2 units wide.
        this(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    }
    
    /** コンストラクタの共通処理 */
    private final void init(){
        // Bounds are refreshed first, since every collision test reads them through getMinX and
        // the other bound getters.
        reCalc();                               // 計算
        // A texture already set is kept; only a null texture is replaced by the shared common one,
        // which may itself still be null.
        if(getTexture() == null) setTexture(getTextureCommon());
        // Because every setter calls init, each set or setRadius call also calls setColorDefault
        // with 1, 1, 1 again.
        setColorDefault(1.0f, 1.0f, 1.0f);
    }
    
    /** 頂点座標を計算し直す。 */
    final void reCalc(){                      // 計算
        // The six calls can run in any order; each reads only center and radius and writes its own
        // cached field.
        calcMaxX();
        calcMaxY();
        calcMaxZ();
        calcMinX();
        calcMinY();
        calcMinZ();
    }


    /** 直交座標系の中心座標（Point3dbl型）と各座標軸の幅を与えて設定する。
     *
     * @param centerNew 新しい中心座標
     * @param radiusNew 新しい各座標軸の幅
     */
    final void set(Point3dbl centerNew, Vector3dbl radiusNew){
        // Both vectors are updated in place, then init rebuilds the cached bounds from them.
        center.set(centerNew);
        radius.set(radiusNew);
        init();
    }

    /** 直交座標系の中心座標（cx, cy, cz）と各座標軸の幅(rx, ry, rz)を与えて設定する。
     *
     * @param cx 中心座標のX座標
     * @param cy 中心座標のY座標
     * @param cz 中心座標のZ座標
     * @param rx X座標の幅
     * @param ry Y座標の幅
     * @param rz Z座標の幅
     */
    final void set(double cx, double cy, double cz, double rx, double ry, double rz) {
        center.set(cx, cy, cz);
        radius.set(rx, ry, rz);
        init();
    }

    /** 直交座標系の中心座標（Point3dbl型）を設定する。
     *
     * @param centerNew 新しい中心座標
     */
    final void setCenter(Point3dbl centerNew){
        center.set(centerNew);
        init();
    }

    /** 直交座標系の中心座標（cx, cy, cz）を設定する。
     *
     * @param cx 新しい中心座標のX座標
     * @param cy 新しい中心座標のY座標
     * @param cz 新しい中心座標のZ座標
     */
    final void setCenter(double cx, double cy, double cz){
        center.set(cx, cy, cz);
        init();
    }

    /** 各座標軸の幅を設定する。
     *
     * @param radiusNew 新しい各座標軸の幅
     */
    final void setRadius(Vector3dbl radiusNew){
        radius.set(radiusNew);
        init();
    }

    /** 各座標軸の幅を設定する。
     *
     * @param rx 設定するX座標の幅
     * @param ry 設定するY座標の幅
     * @param rz 設定するZ座標の幅
     */
    final void setRadius(double rx, double ry, double rz){
        radius.set(rx, ry, rz);
        init();
    }

    /** 各座標軸の幅を設定する。
     *
     * @param r 設定する各座標軸の幅。全ての座標で同じ幅（立方体になる）
     */
    final void setRadius(double r){
        radius.set(r, r, r);
        init();
    }
    
    /** 中心座標を参照渡しで返す。 */
    final Point3dbl getCenter(){
        // This is the live field; changing it directly bypasses reCalc, so the bound getters keep
        // the old values until a setter or reCalc runs.
        return center;
    }
    
    /** 中心座標のＸ座標のみを返す。*/
    final double getCenterX(){
        return center.getX();
    }

    /** 中心座標のＹ座標のみを返す。*/
    final double getCenterY(){
        return center.getY();
    }

    /** 中心座標のＺ座標のみを返す。*/
    final double getCenterZ(){
        return center.getZ();
    }
    
    /** 中心座標から各頂点までの長さを返す。参照渡しなので変更しないこと!! */
    final Vector3dbl getRadius(){
        return radius;
    }
    
    /** 中心座標から   X座標頂点までの長さを返す。*/
    final double getRadiusX(){
        return radius.x;
    }

    /** 中心座標から   Y座標頂点までの長さを返す。*/
    final double getRadiusY(){
        return radius.y;
    }

    /** 中心座標から   Z座標頂点までの長さを返す。*/
    final double getRadiusZ(){
        return radius.z;
    }

    /**  X座標の下限の座標を算出して保持する。戻り値は計算結果
     * 計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private final double calcMinX(){
        // Stores and returns the lower X bound: center.x = 2 and radius.x = 0.5 give 1.5.
        return xn = center.x - radius.x;
    }
    
    /**  X座標の上限の座標を算出して保持する。戻り値は計算結果
     * 計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private final double calcMaxX(){
        return xp = center.x + radius.x;
    }
    
    /**  Y座標の下限の座標を算出して保持する。戻り値は計算結果
     * 計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private final double calcMinY(){
        return yn = center.y - radius.y;
    }
    
    /**  Y座標の上限の座標を算出して保持する。戻り値は計算結果
     * 計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private final double calcMaxY(){
        return yp = center.y + radius.y;
    }
    
    /**  Z座標の下限の座標を算出して保持する。戻り値は計算結果
     * 計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private final double calcMinZ(){
        return zn = center.z - radius.z;
    }
    
    /**  Z座標の上限の座標を算出して保持する。戻り値は計算結果
     * 計算の都合上、あらかじめ頂点座標を計算してものを保持しておく。*/
    private final double calcMaxZ(){
        return zp = center.z + radius.z;
    }
    
    /** X座標の下限を返す。 */
    final double getMinX(){
        // Returns the value cached by the last reCalc, not a fresh center minus radius.
        return xn;
    }

    /** X座標の上限を返す。 */
    final double getMaxX(){
        return xp;
    }

    /** Y座標の下限を返す。 */
    final double getMinY(){
        return yn;
    }

    /** Y座標の上限を返す。 */
    final double getMaxY(){
        return yp;
    }

    /** Z座標の下限を返す。 */
    final double getMinZ(){
        return zn;
    }

    /** Z座標の上限を返す。 */
    final double getMaxZ(){
        return zp;
    }
    
    /** 線分と衝突しているか否かを判定する。 */
    final boolean collisionDetect(Line3D line){
        // Tests the whole segment, parameters 0 to 1.
        return collisionDetect(line, 0.0, 1.0);
    }

    /** 線分と時間t0〜t1の間に衝突しているか否かを判定する。 
     * @param line 線分
     * @param timeStart 線分の開始位置の時間
     * @param timeEnd 線分の終了位置の時間
     */
    final boolean collisionDetect(Line3D line, double timeStart, double timeEnd){
        // A new array is used, so the narrowed interval that collisionDetermine writes is
        // discarded and only the boolean result reaches the caller.
        double[] t = new double[2]; t[0] = timeStart; t[1] = timeEnd;
        return collisionDetermine(line, t);
    }

    /** 衝突判定。Line3DとSphereSweptLineとではAxisAlignedBoundingBoxにとって衝突判定は同じ。 */
    final boolean collisionDetermine(SphereSweptLine ssl, double[] t){
        // Growing the box by the sphere radius on every side turns the swept sphere into a plain
        // segment test; near corners and edges this grown box reaches farther than the sphere
        // would, and the corner and edge cases in the callers test those regions against the real
        // edges.
        return collisionDetermine(ssl.getLine(), t, ssl.getRadius());        
    }
    
    /** 衝突判定 
     * @param line 着目の線分
     * @param t 戻り値。衝突判定区間のtが格納されて返る。既に衝突判定区間が決まっているならその値を指定して渡してやること。
     */
    final boolean collisionDetermine(Line3D line, double[] t){      
        return collisionDetermine(line, t, 0.0);        
    }

    /** 衝突判定 
     * @param line 着目の線分
     * @param t 戻り値。衝突判定区間のtが格納されて返る。既に衝突判定区間が決まっているならその値を指定して渡してやること。
     * @param r 線分を積(X + Y + Z方向に)スイープさせる球の半径
     */
    final boolean collisionDetermine(Line3D line, double[] t, double r){
        // Each slab call intersects t with the parameter range in which the point along
        // line.getVector() from P0 stays inside the grown box on one axis; the first empty result
        // returns false and leaves t partly narrowed. On true, t[0] to t[1] is the range inside
        // the grown box on all three axes.
        Vector3dbl d = line.getVector();
        if (!slab(line.getP0().x, d.x, getMinX() - r, getMaxX() + r, t)) return false;
        if (!slab(line.getP0().y, d.y, getMinY() - r, getMaxY() + r, t)) return false;
        if (!slab(line.getP0().z, d.z, getMinZ() - r, getMaxZ() + r, t)) return false;
        return true;
    }
   
    /** 衝突判定:軸上の衝突判定 */
    private final boolean slab(double p, double d, double min, double max, double[] t) {
        // 線分が軸に対して平行か否かを判定
        if(d == 0.0){
            // 斜めでないなら、片方の側に落ちていれば、衝突はない
            if(p < min || p > max) return false;
            // 平行だが、範囲内にあるなら常に衝突が起きる可能性がある。
            else return true;
        }else{
            // 斜めなら、進行方向の面に当たる点を濃い、軸上の衝突時間区間を計算する。
            double t1, t2;
            // d is nonzero in this branch, so the reciprocal is finite and is computed once for
            // both planes.
            double ood = 1.0 / d;    //   1 / d  
            
            // 最小衝突偽陽性位置の少ない方(ちいさいほう)が、その「軸」に於ける衝突でありうる位置となる。
            t1 = (min - p) * ood;       // 最小値との衝突時間
            // Example: p = 0, d = 2, min = 1, max = 3 give t1 = 0.5 and t2 = 1.5, so an interval
            // of 0 to 1 narrows to 0.5 to 1.
            t2 = (max - p) * ood;       // 最大値との衝突時間
            // With a negative d the max plane is reached first, so the two times are swapped to
            // keep t1 as entry and t2 as exit.
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; } // 小さい方が先になるようにする
            // The interval only ever shrinks: the latest entry over all axes becomes the start.
            if (t1 > t[0]) t[0] = t1;   // tStart の大きい方、つまり最後に衝突を開始した時刻を取得する。
            // The earliest exit over all axes becomes the end.
            if (t2 < t[1]) t[1] = t2;   // tEnd の小さい方、つまり最初に衝突が途絶えた時刻を取得する。
            // こうして確定した衝突時間区間の開始時刻が、終了時刻よりも後なら、
            // その「軸」上の衝突偽陽性区間は重なっていない。
            if (t[0] > t[1]) return false;
            
            // ここへ来たという事は、この軸に於いては衝突が起こりうることを表す。
            return true;
        }
    }
    
    /** 衝突処理 */
    final double collisionDamage(BallMoving ball, WorkSpace tmp){
        // Fills tmp.rThis and tmp.rThat as the vectors and uses the ball mass.
        return collisionDamage(ball, tmp.rThis, tmp.rThat, ball.getMass(), tmp);
    }
    /** 衝突処理
     * @param ball 対象となるボール
     * @param Mthat ball の質量
     * @param tmp 作業スペース
     */
    final double collisionDamage(BallMoving ball, Vector3dbl Rthis, Vector3dbl Rthat, double Mthat, WorkSpace tmp){
        // The interval is reset to the ball's whole movement for this frame before the slab test
        // narrows it.
        tmp.t[0] = 0.0;
        tmp.t[1] = 1.0;
        // -1.0 means no contact; the corner branch below treats any value of 0 or more as a
        // handled collision.
        if(! collisionDetermine(ball, tmp.t)) return -1.0;
        return collisionDamageApply(ball, tmp.t[0], tmp.t[1], Rthat, Mthat, tmp);
    }

    /** 衝突処理
     * @param ball 対象となるボール
     * @param Rthat ball の衝突の反作用で受けたエネルギー変化量
     * @param Mthat ball の質量
     * @param t0 区間t0〜t1に於ける開始座標のｔ。
     * @param t1 区間t0〜t1に於ける終了座標のｔ。
     * @param tmp 作業スペース
     * @return 着目の対象のスプライトの受けたエネルギー変化量
     */
    final double collisionDamageApply(BallMoving ball, double t0, double t1, Vector3dbl Rthat, double Mthat, WorkSpace tmp){
        // Ball center at the entry parameter t0, interpolated between the ball's P0 and P1.
        tmp.pThat.interpolate(ball.getP0(), ball.getP1(), t0);
        
        // 衝突判定開始位置での、３本の座標軸に対するrange内位置を計算する。
        int flagX = 0, flagY = 0, flagZ = 0, numInside = 0;
        // Each axis gets flag -1 below the box, +1 above it, 0 within range, and numInside counts
        // the in-range axes; the plain box is used here, not the box grown by the ball radius.
        if       (tmp.pThat.x < getMinX()){ flagX = -1;
        }else if (tmp.pThat.x > getMaxX()){ flagX =  1;
        }else{                                 numInside++;
        }
        if(        tmp.pThat.y < getMinY()){ flagY = -1;
        }else if (tmp.pThat.y > getMaxY()){ flagY =  1;
        }else{                                 numInside++;
        }
        if       (tmp.pThat.z < getMinZ()){ flagZ = -1;
        }else if (tmp.pThat.z > getMaxZ()){ flagZ =  1;
        }else{                                 numInside++;
        }
                           
        // 角に衝突？
        double damage = 0.0;
        // numInside 0 means the center lies beyond the box on all three axes (corner region), 1 on
        // two axes (edge region), 2 on one axis (face region), 3 means the center is inside the
        // box.
        switch(numInside){
        case 0:
            // 各軸の数直線からはみだしてる部分のみの計算をする(角に於ける反射)
            tmp.corner.set(center.x + flagX * radius.x, center.y + flagY * radius.y, center.z + flagZ * radius.z);
            // With flags (1, 1, 1) the corner is (maxX, maxY, maxZ) and this first edge runs to
            // (minX, maxY, maxZ), flipping only X; the setP1 calls below flip only Y, then only Z,
            // so the three edges meeting at that corner are tried.
            edge.setPoint(tmp.corner, center.x - flagX * radius.x, center.y + flagY * radius.y, center.z + flagZ * radius.z);
            // The edge capsule is shared by all calls, so it takes this box's getE and getK before
            // the ball tests against it.
            edge.setE(getE());
            edge.setK(getK());
            // The first edge giving a value of 0 or more ends the search; later edges are not
            // tested.
            if( (damage = ball.collisionDamage(edge, Rthat, tmp.pThis, tmp.pThat, tmp)) >= 0.0) return damage;
            
            edge.setP1(center.x + flagX * radius.x, center.y - flagY * radius.y, center.z + flagZ * radius.z);
            if( (damage = ball.collisionDamage(edge, Rthat, tmp.pThis, tmp.pThat, tmp)) >= 0.0) return damage;
            
            edge.setP1(center.x + flagX * radius.x, center.y + flagY * radius.y, center.z - flagZ * radius.z);
            if( (damage = ball.collisionDamage(edge, Rthat, tmp.pThis, tmp.pThat, tmp)) >= 0.0) return damage;
            
            // -1.0 reports that none of the three edges at the corner was hit.
            return -1.0; // なんだ、反射しなかったんだ。つづける。
        case 1: // １次元だけが数直線からはみだしてる。つまり面に於ける反射
            edge.setE(getE());
            edge.setK(getK());
            // With one zero flag, setEdgeTmp yields a box edge: flags (0, 1, -1) give the segment
            // from (minX, maxY, minZ) to (maxX, maxY, minZ).
            setEdgeTmp(flagX, flagY, flagZ, edge);      // edge を 観測したい面で作る

            return ball.collisionDamage(edge, Rthat, tmp.pThis, tmp.pThat, tmp);
        case 2:
            // ２つの数直線からはみだしてる、つまり線に於ける衝突処理
            double mE2 = ball.getEnergy(Mthat);                   // 衝突処理の前のエネルギ-量
            // The velocity before the response is saved so Rthat can be taken as after minus
            // before.
            tmp.vThat.set(ball.getVelocityPerSec());            // 衝突の前の速度ベクトルを保存する。
            // An unnarrowed interval means the whole segment lies inside the grown box, so the
            // ball was already overlapping; it is pushed out in proportion to the overlap instead
            // of being reflected.
            if(t0 == 0.0 && t1 == 1.0){                            // 先に衝突してて、そのままだった場合、バネで押し出す
                double k = this.k * ball.k;
                if(flagX != 0.0){
                    // Overlap depth on the one outside axis: radius.x = 1, ball radius 0.5,
                    // center.x = 0, flagX = 1 and P1.x = 1.2 give 0.3, added to velocity X times
                    // the k product and frame rate, along +X away from the box.
                    double distance = radius.x + ball.getRadius() - flagX*(ball.getP1().x - center.x);
                    ball.getVelocityPerSec().x += k * distance * game.getFramePerSecond() * flagX;
                }
                if(flagY != 0.0){
                    double distance = radius.y + ball.getRadius() - flagY*(ball.getP1().y - center.y);
                    ball.getVelocityPerSec().y += k * distance * game.getFramePerSecond() * flagY;
                }
                if(flagZ != 0.0){
                    double distance = radius.z + ball.getRadius() - flagZ*(ball.getP1().z - center.z);
                    ball.getVelocityPerSec().z += k * distance * game.getFramePerSecond() * flagZ;
                }
            }else{                                                      // 長さが変わってる？移動してぶつかった？
                // Otherwise the ball entered during this frame: a component moving into the box
                // (flag times velocity below 0) is reversed and scaled by the product of the two e
                // values, and a component moving away is left alone.
                double e = this.e * ball.e;
                if(( flagX * ball.getVelocityPerSec().x) < 0) ball.getVelocityPerSec().x *= -e;
                if(( flagY * ball.getVelocityPerSec().y) < 0) ball.getVelocityPerSec().y *= -e;
                if(( flagZ * ball.getVelocityPerSec().z) < 0) ball.getVelocityPerSec().z *= -e;
            }
            // 速度ベクトルの変化量から衝突時に跳ね返ったベクトルを求める。
            Rthat.sub(ball.getVelocityPerSec(), tmp.vThat);
        
            // 衝突処理の後のエネルギ-量とその差分を計算する。
            double energyBallAfter = ball.getEnergy(Mthat);
            // The absolute value keeps the damage non-negative whether the response added or
            // removed energy.
            double energyBallDiff = Math.abs(mE2 - energyBallAfter);
            // The ball takes the damage before the amount is returned.
            ball.damage(energyBallDiff);    // ball爆発処理。
        
            return energyBallDiff;
        // t1 below 1 means the segment leaves the grown box before its end, so 0.0 is returned
        // with no velocity change.
        case 3:
            // すべてが数直線からはみだしてる、めりこんでる、跳ね返す。
            if(t1 < 1.0) return 0.0; // すべてが数直線から外れてるのはおかしい。ここに来たということは前のフレームで衝突が起きていた。前とおなじ

            // あたえられた中心位置を中心とし、中心から伸びている３本の数直線に於いて、
            // 線を伸ばして球を動かし入力座標に衝突させる。
            tmp.cRltv.sub(ball.getP1(), center);
            // 相対中心座標。つまりBallの中心が中心に来るような座標系で考えて、もし動いてきたら
            // 境界線にあたるか否かの量。
            tmp.d1.set(radius);
            // Each component starts as half-width plus ball radius; subtracting the absolute
            // offset of P1 from center below leaves the penetration depth on that axis.
            tmp.d1.x += ball.getRadius();
            tmp.d1.y += ball.getRadius();
            tmp.d1.z += ball.getRadius();
            
            // 面の方向を特定する。
            flagX = 0; flagY = 0; flagZ = 0;
            // The flag follows the sign of the offset; a zero offset leaves flag 0, so that axis
            // later gets no push at all.
            if(tmp.cRltv.x < 0.0){
                flagX = -1;
                tmp.d1.x += tmp.cRltv.x;
            }else if(tmp.cRltv.x > 0.0){
                flagX = 1;
                tmp.d1.x -= tmp.cRltv.x;
            }
            if(tmp.cRltv.y < 0.0){
                flagY = -1;
                tmp.d1.y += tmp.cRltv.y;
            }else if(tmp.cRltv.y > 0.0){
                flagY = 1;
                tmp.d1.y -= tmp.cRltv.y;
            }
            if(tmp.cRltv.z < 0.0){
                flagZ = -1;
                tmp.d1.z += tmp.cRltv.z;
            }else if(tmp.cRltv.z > 0.0){
                flagZ = 1;
                tmp.d1.z -= tmp.cRltv.z;
            }
            
            // Only the axis with the smallest depth survives: d1 = (0.2, 0.5, 0.9) becomes d2 =
            // (0.2, 0, 0); tied smallest depths all stay nonzero.
            tmp.d2.set(tmp.d1);
            // 貫通の大きさを計算する。
            if(tmp.d1.x < tmp.d1.y) tmp.d2.y = 0.0;
            if(tmp.d1.x < tmp.d1.z) tmp.d2.z = 0.0;

            if(tmp.d1.y < tmp.d1.z) tmp.d2.z = 0.0;
            if(tmp.d1.y < tmp.d1.x) tmp.d2.x = 0.0;
            
            if(tmp.d1.z < tmp.d1.x) tmp.d2.x = 0.0;
            if(tmp.d1.z < tmp.d1.y) tmp.d2.y = 0.0;
            // Signing by flag makes the push point away from the center on each kept axis.
            tmp.d2.x *= flagX;
            tmp.d2.y *= flagY;
            tmp.d2.z *= flagZ;

            // Energy and velocity are read only now, after the push vector is ready, so they
            // describe the ball just before the change.
            mE2 = ball.getEnergy(Mthat);                   // 衝突処理の前のエネルギ-量
            double k = this.k * ball.k;
            tmp.vThat.set(ball.getVelocityPerSec());                  // 衝突の前の速度ベクトルを保存する。************************************
            // Velocity becomes velocity plus d2 times the k product and the frame rate.
            ball.getVelocityPerSec().scaleAdd(k * game.getFramePerSecond(), tmp.d2, ball.getVelocityPerSec());

            // 速度ベクトルの変化量から衝突時に跳ね返ったベクトルを求める。
            Rthat.sub(ball.getVelocityPerSec(), tmp.vThat);

            // 衝突処理の後のエネルギ-量とその差分を計算する。
            energyBallAfter = ball.getEnergy(Mthat);
            energyBallDiff = Math.abs(mE2 - energyBallAfter);
            ball.damage(energyBallDiff);    // ball爆発処理。

            return energyBallDiff;
        default:
            // numInside is always between 0 and 3 from the three checks above, so this branch only
            // prints an error and returns -1.0.
            System.err.println(getClass().getName() + "#collisionDamageApply(BallMoving, ...) numInside:" + numInside + " Error!");
            return -1.0;
        }
    }

    /**
     * Same flow as collisionDamage, but only velocities and Rthat change: no energy difference is
     * computed and ball.damage is never called.
     */
    final boolean collisionNoDamage(BallMoving ball, WorkSpace tmp){
        return collisionNoDamage(ball, tmp.rThis, tmp.rThat, ball.getMass(), tmp);
    }

    final boolean collisionNoDamage(BallMoving ball, Vector3dbl Rthis, Vector3dbl Rthat, double Mthat, WorkSpace tmp){
        tmp.t[0] = 0.0;
        tmp.t[1] = 1.0;
        // Grows the box by the ball radius directly from ball.getLine and ball.getRadius.
        if(! collisionDetermine(ball.getLine(), tmp.t, ball.getRadius())) return false;
        return collisionNoDamageApply(ball, tmp.t[0], tmp.t[1], Rthat, tmp);
    }

    final boolean collisionNoDamageApply(BallMoving ball, double t0, double t1, Vector3dbl Rthat, WorkSpace tmp){
        tmp.pThat.interpolate(ball.getP0(), ball.getP1(), t0);
        
        // 衝突判定開始位置での、３本の座標軸に対するrange内位置を計算する。
        int flagX = 0, flagY = 0, flagZ = 0, numInside = 0;
        if( tmp.pThat.x < getMinX()){ flagX = -1;
        }else if( tmp.pThat.x > getMaxX()){ flagX = 1;
        }else{ numInside++;
        }
        
        if( tmp.pThat.y < getMinY()){ flagY = -1;
        }else if( tmp.pThat.y > getMaxY()){ flagY = 1;
        }else{ numInside++;
        }
        
        if( tmp.pThat.z < getMinZ()){ flagZ = -1;
        }else if( tmp.pThat.z > getMaxZ()){ flagZ = 1;
        }else{ numInside++;
        }
                           
        // 角に衝突？
        Point3dbl corner = tmp.corner;
        switch(numInside){
        case 0:
            // 各軸の数直線からはみだしてる部分のみの計算をする(角に於ける反射)
            corner.set(center.x + flagX * radius.x, center.y + flagY * radius.y, center.z + flagZ * radius.z);
            edge.setPoint(corner, center.x - flagX * radius.x, center.y + flagY * radius.y, center.z + flagZ * radius.z);
            edge.setE(getE());
            edge.setK(getK());
            // The first of the three corner edges for which the ball reports a collision ends the
            // search with true.
            if(ball.collisionNoDamage(edge, Rthat, tmp)) return true;
            
            edge.setP1(center.x + flagX * radius.x, center.y - flagY * radius.y, center.z + flagZ * radius.z);
            if(ball.collisionNoDamage(edge, Rthat, tmp)) return true;
            
            edge.setP1(center.x + flagX * radius.x, center.y + flagY * radius.y, center.z - flagZ * radius.z);
            if(ball.collisionNoDamage(edge, Rthat, tmp)) return true;
            
            // 衝突なし
            Rthat.set(0.0, 0.0, 0.0);
            // Rthat was cleared just above, so a false result always comes with a zero velocity
            // change.
            return false;
        case 1: // １次元だけが数直線からはみだしてる。つまり面に於ける反射
            edge.setE(getE());
            edge.setK(getK());
            setEdgeTmp(flagX, flagY, flagZ, edge);      // edge を 観測したい面で作る

            return ball.collisionNoDamage(edge, Rthat, tmp);
        case 2:
            // ２つの数直線からはみだしてる、つまり線に於ける衝突処理
            tmp.vThat.set(ball.getVelocityPerSec());               // 衝突の前の速度ベクトルを保存する。***************************************
            // Same overlap push and reflection as the damage version, ending in true with Rthat
            // holding the velocity change.
            if(t0 == 0.0 && t1 == 1.0){                         // 先に衝突してて、そのままだった場合、バネで押し出す
                double k = this.k * ball.k;
                if(flagX != 0.0){
                    double distance = radius.x + ball.getRadius() - flagX*(ball.getP1().x - center.x);
                    ball.getVelocityPerSec().x += k * distance * game.getFramePerSecond() * flagX;
                }
                if(flagY != 0.0){
                    double distance = radius.y + ball.getRadius() - flagY*(ball.getP1().y - center.y);
                    ball.getVelocityPerSec().y += k * distance * game.getFramePerSecond() * flagY;
                }
                if(flagZ != 0.0){
                    double distance = radius.z + ball.getRadius() - flagZ*(ball.getP1().z - center.z);
                    ball.getVelocityPerSec().z += k * distance * game.getFramePerSecond() * flagZ;
                }
            }else{                                                      // 長さが変わってる？移動してぶつかった？
                double e = this.e * ball.e;
                if(( flagX * ball.getVelocityPerSec().x) < 0) ball.getVelocityPerSec().x *= -e;
                if(( flagY * ball.getVelocityPerSec().y) < 0) ball.getVelocityPerSec().y *= -e;
                if(( flagZ * ball.getVelocityPerSec().z) < 0) ball.getVelocityPerSec().z *= -e;
            }
            // 速度ベクトルの変化量から衝突時に跳ね返ったベクトルを求める。
            Rthat.sub(ball.getVelocityPerSec(), tmp.vThat);
            return true;
        
        case 3:
            // すべてが数直線からはみだしてる、めりこんでる、跳ね返す。
            if(t1 < 1.0){
                // すべてが数直線から外れてるのはおかしい。ここに来たということは前のフレームで衝突が起きていた。前とおなじ
                Rthat.set(0.0, 0.0, 0.0);
                // Reported as a collision, yet velocity is untouched and Rthat is zero.
                return true;
            }

            // あたえられた中心位置を中心とし、中心から伸びている３本の数直線に於いて、
            // 線を伸ばして球を動かし入力座標に衝突させる。
            tmp.cRltv.sub(ball.getP1(), center);
            // 相対中心座標。つまりBallの中心が中心に来るような座標系で考えて、もし動いてきたら
            // 境界線にあたるか否かの量。
            tmp.d1.set(radius);
            tmp.d1.x += ball.getRadius();
            tmp.d1.y += ball.getRadius();
            tmp.d1.z += ball.getRadius();
            
            // 面の方向を特定する。
            flagX = 0; flagY = 0; flagZ = 0;
            if(tmp.cRltv.x < 0.0){
                flagX = -1;
                tmp.d1.x += tmp.cRltv.x;
            }else if(tmp.cRltv.x > 0.0){
                flagX = 1;
                tmp.d1.x -= tmp.cRltv.x;
            }
            if(tmp.cRltv.y < 0.0){
                flagY = -1;
                tmp.d1.y += tmp.cRltv.y;
            }else if(tmp.cRltv.y > 0.0){
                flagY = 1;
                tmp.d1.y -= tmp.cRltv.y;
            }
            if(tmp.cRltv.z < 0.0){
                flagZ = -1;
                tmp.d1.z += tmp.cRltv.z;
            }else if(tmp.cRltv.z > 0.0){
                flagZ = 1;
                tmp.d1.z -= tmp.cRltv.z;
            }
            
            tmp.d2.set(tmp.d1);
            // 貫通の大きさを計算する。
            if(tmp.d1.x < tmp.d1.y) tmp.d2.y = 0.0;
            if(tmp.d1.x < tmp.d1.z) tmp.d2.z = 0.0;

            if(tmp.d1.y < tmp.d1.z) tmp.d2.z = 0.0;
            if(tmp.d1.y < tmp.d1.x) tmp.d2.x = 0.0;
            
            if(tmp.d1.z < tmp.d1.x) tmp.d2.x = 0.0;
            if(tmp.d1.z < tmp.d1.y) tmp.d2.y = 0.0;
            tmp.d2.x *= flagX;
            tmp.d2.y *= flagY;
            tmp.d2.z *= flagZ;

                // Same push along the axis of smallest penetration as the damage version, with no
                // energy accounting.
                double k = this.k * ball.k;
                tmp.vThat.set(ball.getVelocityPerSec());               // 衝突の前の速度ベクトルを保存する。***********************************
                ball.getVelocityPerSec().scaleAdd(k * game.getFramePerSecond(), tmp.d2, ball.getVelocityPerSec());

            // 速度ベクトルの変化量から衝突時に跳ね返ったベクトルを求める。
            Rthat.sub(ball.getVelocityPerSec(), tmp.vThat);
            return true;
        default:
            System.err.println(getClass().getName() + "#collisionNoDamageApply(BallMoving, ...) numInside:" + numInside + " Error!");
            // Rthat is cleared so the caller sees no velocity change for this impossible count.
            Rthat.set(0.0, 0.0, 0.0);
            return false;
        }
    }

    
    /** 衝突判定:線衝突チェック用。（線分とボールの衝突判定） */
    final boolean collisionDetect(SphereSweptLine ssl, WorkSpace tmp){
        // Only tests: ball velocities are not changed, but tmp fields and the shared edge are
        // overwritten.
        tmp.t[0] = 0.0;
        tmp.t[1] = 1.0;
        if(! collisionDetermine(ssl.getLine(), tmp.t, ssl.getRadius())) return false;
        tmp.pThat.interpolate(ssl.getP0(), ssl.getP1(), tmp.t[0]);

        // 衝突判定開始位置での、３本の座標軸に対するrange内位置を計算する。
        int flagX = 0, flagY = 0, flagZ = 0, numInside = 0;
        if       (tmp.pThat.x < getMinX()){ flagX = -1;
        }else if (tmp.pThat.x > getMaxX()){ flagX =  1;
        }else{                                 numInside++;
        }
        if        (tmp.pThat.y < getMinY()){ flagY = -1;
        }else if (tmp.pThat.y > getMaxY()){ flagY =  1;
        }else{                                 numInside++;
        }
        if       (tmp.pThat.z < getMinZ()){ flagZ = -1;
        }else if (tmp.pThat.z > getMaxZ()){ flagZ =  1;
        }else{                                 numInside++;
        }
                           
        switch(numInside){
        case 0:
            tmp.corner.set(center.x + flagX * radius.x, center.y + flagY * radius.y, center.z + flagZ * radius.z);
            edge.setPoint(tmp.corner, center.x - flagX * radius.x, center.y + flagY * radius.y, center.z + flagZ * radius.z);
            // E and K on the edge are not set here, so it keeps the values from its last use.
            if(ssl.collisionDecide(edge, tmp.pThis, tmp.pThat, tmp)) return true;
            
            edge.setP1(center.x + flagX * radius.x, center.y - flagY * radius.y, center.z + flagZ * radius.z);
            if(ssl.collisionDecide(edge, tmp.pThis, tmp.pThat, tmp)) return true;
            
            edge.setP1(center.x + flagX * radius.x, center.y + flagY * radius.y, center.z - flagZ * radius.z);
            if(ssl.collisionDecide(edge, tmp.pThis, tmp.pThat, tmp)) return true;
            return false;
        case 1:
            setEdgeTmp(flagX, flagY, flagZ, edge);      // edge を 観測したい面で作る

            return ssl.collisionDecide(edge, tmp.pThis, tmp.pThat, tmp);
        // With two or three in-range axes, overlap with the grown box found by the slab test
        // counts as contact without further checks.
        case 2:
            return true;
        case 3:
            return true;
        default:
            return false;
        }
    }

    /** 衝突判定:底面衝突チェック用。（ボールと底面との衝突判定） */
    final boolean collisionDetect(Point3dbl p, double radius, WorkSpace tmp){
        // Quick rejection against the box grown by the ball radius; the parameter radius hides the
        // field, which is why the corner below uses this.radius.
        if(p.x < (getMinX() - radius)) return false;
        if(p.x > (getMaxX() + radius)) return false;

        if(p.y < (getMinY() - radius)) return false;
        if(p.y > (getMaxY() + radius)) return false;

        if(p.z < (getMinZ() - radius)) return false;
        if(p.z > (getMaxZ() + radius)) return false;
        
        // ３本の座標軸に対するrange内位置を計算する。
        int flagX = 0, flagY = 0, flagZ = 0, numInside = 0;
        if       (p.x < getMinX()){ flagX = -1;
        }else if (p.x > getMaxX()){ flagX = 1;
        }else{                       numInside++;
        }
        if       (p.y < getMinY()){ flagY = -1;
        }else if (p.y > getMaxY()){ flagY = 1;
        }else{                       numInside++;
        }
        if       (p.z < getMinZ()){ flagZ = -1;
        }else if (p.z > getMaxZ()){ flagZ = 1;
        }else{                       numInside++;
        }

        switch(numInside){
        case 0: // 角に接触しているなら？
            tmp.corner.set(center.x + flagX * this.radius.x, center.y + flagY * this.radius.y, center.z + flagZ * this.radius.z);
            // Squared distances avoid a square root: a corner 0.6 away with radius 0.5 compares
            // 0.36 with 0.25 and gives false.
            if(p.distanceSquared(tmp.corner) <= radius*radius) return true;
            return false;
        
        case 1: // 面に接触しているなら？
            // The edge points are reset before setEdgeTmp overwrites the line with the box edge,
            // then the capsule tests the point against it.
            edge.setPoint(0.0, 0.0, 0.0);
            setEdgeTmp(flagX, flagY, flagZ, edge);
            return edge.collisionDetect(p, radius, tmp);
        
        case 2: // 線に接触しているなら？存在理由はなさそう・・・
            // Passing the grown-box check with two in-range axes means the ball reaches the face
            // on the one outside axis.
            return true;
        default:
            return true;
        }
    }

    /** AxisAlignedBoundingBoxを描く。 */
    final void draw(){
        // Invisible boxes issue no GL calls.
        if(invisible) return;
        
        // Push and pop keep the translate and scale local to this box.
        glutil.getGl().glPushMatrix();
            glutil.getGl().glTranslated(center.x, center.y, center.z);
            glutil.getGl().glScaled(radius.x, radius.y, radius.z);
            // Draws the cube built by initDisplayList; displayID must already hold that list.
            glutil.getGl().glCallList(displayID);
        glutil.getGl().glPopMatrix();
    }

    /** テクスチャーのセッター */
    final void setTexture(Texture texture){
        this.texture = texture;
    }

    /** テクスチャーのゲッター */
    final Texture getTexture(){
        return texture;
    }

    /** 共通テクスチャーのセッター */
    static final void setTextureCommon(Texture texture){
        textureCommon = texture;
    }

    /** 共通テクスチャーのゲッター */
    static final Texture getTextureCommon(){
        return textureCommon;
    }    

    /** 各軸のflagを元に edgeを作る。 */
    private final void setEdgeTmp(int flagX, int flagY, int flagZ, CylinderCapsule edge){
        // edge を 観測したい面で作る
        if(flagX == 0){
            // An axis with flag 0 spans its full min to max range; otherwise both ends sit on the
            // face at center + flag * radius, e.g. flagX = 1, center.x = 0, radius.x = 2 fixes X
            // at 2.
            edge.getLine().setX(getMinX(), getMaxX());
        }else{
            edge.getLine().setX(center.x + flagX * radius.x);
        }
        
        if(flagY == 0){
            edge.getLine().setY(getMinY(), getMaxY());
        }else{
            edge.getLine().setY(center.y + flagY * radius.y);
        }

        if(flagZ == 0){
            edge.getLine().setZ(getMinZ(), getMaxZ());
        }else{
            edge.getLine().setZ(center.z + flagZ * radius.z);
        }
    }
}
